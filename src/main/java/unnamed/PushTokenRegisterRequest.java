/*
 * Posts to users/push_token/register and answers with the boolean from isSuccessful, so callers
 * get only success or failure.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class PushTokenRegisterRequest extends ServerApi.FormRequest {

    PushTokenRegisterRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/push_token/register", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        return isSuccessful(json);
    }
}
