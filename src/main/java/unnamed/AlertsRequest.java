/*
 * Switches the user's automatic scheduling on or off through users/auto_schedule and, when the
 * answer carries a user object, stores it as the profile.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class AlertsRequest extends ServerApi.FormRequest {

    AlertsRequest(ServerApi serverApi, Context context, boolean automated, ApiRequestCallback callback) {
        serverApi.super(context, "users/auto_schedule", callback);
        addField("auto_schedule", automated ? "on" : "off");
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        // A failed answer returns null and leaves the stored profile untouched.
        if (!isSuccessful(json)) {
            return null;
        }
        try {
            if (dataStore != null && json.has("user")) {
                dataStore.storeProfile(new HCProfile(json.getJSONObject("user")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is returned even when building or storing the profile threw.
        return json;
    }
}
