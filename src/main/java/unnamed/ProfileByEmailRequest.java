/*
 * Looks up a profile by email address, stores it in the data store on success, and hands the
 * parsed profile to the callback.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileByEmailRequest extends ServerApi.RawRequest {
   
    ProfileByEmailRequest(ServerApi serverApi, Context context, String email, ApiRequestCallback callback) {
        // The email is appended to the path exactly as given.
        serverApi.super(context, "profile/get_by_email/" + email, callback);
    }
    
    @Override
    protected Object parseResponse(JSONObject json) {
        HCProfile profile = null;
        try {
            if (isSuccessful(json) && dataStore != null) {
                profile = new HCProfile(json.getJSONObject("profile"));
                dataStore.storeProfile(profile);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Null unless the reply succeeded, a data store exists, and the reply held a profile
        // object.
        return profile;
    }
                    
}
