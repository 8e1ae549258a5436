package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form request whose answer carries a user: the profile is stored in the signed-in user's store.
 */
class UserRequest extends ServerApi.FormRequest {

    UserRequest(ServerApi serverApi, Context context, String path, ApiRequestCallback callback) {
        serverApi.super(context, path, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json) && dataStore != null && json.has("user")) {
                dataStore.storeProfile(new HCProfile(json.getJSONObject("user")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
