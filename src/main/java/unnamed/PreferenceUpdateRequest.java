package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class PreferenceUpdateRequest extends ServerApi.FormRequest {

    PreferenceUpdateRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
        serverApi.super(context, "users/update_property", callback);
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
