/*
 * Posts a PIN change to users/update_pin, or to the path a subclass passes, and answers with an
 * ApiResponse; an OK reply that carries a user object also stores that user as the profile.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class PinChangeRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;

    PinChangeRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        this(serverApi, context, "users/update_pin", callback);
    }

    PinChangeRequest(ServerApi serverApi, Context context, String path, ApiRequestCallback callback) {
        serverApi.super(context, path, callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        ServerApi.ApiResponse response = serverApi.new ApiResponse(responseObject);
        // With no dataStore or no user object, the profile is left as it is, but the response is
        // still returned.
        if (response.isOk() && dataStore != null && responseObject.has("user")) {
            try {
                dataStore.storeProfile(new HCProfile(responseObject.getJSONObject("user")));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
