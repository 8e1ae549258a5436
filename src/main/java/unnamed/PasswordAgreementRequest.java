/*
 * Sends the given JSON parameters to 2019-11-01/users/create_password with handleAuthErrors
 * switched off. A successful answer yields the JSON itself; any other answer yields the server's
 * "message" string, or "" when there is none.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class PasswordAgreementRequest extends ServerApi.JsonFormRequest {

    PasswordAgreementRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "2019-11-01/users/create_password", params, callback);
        handleAuthErrors = false;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json)) {
            return json;
        }
        return json.optString("message");
    }
}
