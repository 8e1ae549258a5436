/*
 * Fetches a profile by id, lets the data store parse the reply's references first, then stores the
 * profile and returns the raw reply JSON.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileGetRequest extends ServerApi.RawRequest {
   
    ProfileGetRequest(ServerApi serverApi, Context context, String id, ApiRequestCallback callback) {
        serverApi.super(context, "profile/get/" + id, callback);
    }
    
    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json) && dataStore != null) {
                // References are parsed before the profile is built, so a missing profile key
                // throws after they may already be stored.
                dataStore.parseReferences(json);
                HCProfile profile = new HCProfile(json.getJSONObject("profile"));
                dataStore.storeProfile(profile);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
                    
}
