package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UserLookupRequest extends ServerApi.RawRequest {

    UserLookupRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/lookup", callback);
        handleAuthErrors = false;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        // the id of the account with that e-mail, or "" when there is none
        if (isSuccessful(json)) {
            return json.optString("user_id");
        }
        return "";
    }
}
