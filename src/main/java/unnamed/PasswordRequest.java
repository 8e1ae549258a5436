/*
 * Posts a password change and, when the wrapped response is ok, stores the user profile returned
 * under the user key.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordRequest extends ServerApi.FormRequest {

    /**
     * Needed to construct the inner ApiResponse, which is bound to a ServerApi instance.
     */
    private final ServerApi serverApi;
   
    PasswordRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "users/password", callback);
            this.serverApi = serverApi;
        }
        
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            ServerApi.ApiResponse response = serverApi.new ApiResponse(responseObject);
            if (response.isOk() && dataStore != null) {
                // A reply without a user object throws here; the error is printed and the ok
                // response is still returned with nothing stored.
                try {
                    HCProfile profile = new HCProfile(responseObject.getJSONObject("user"));
                    dataStore.storeProfile(profile);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }                
            }
            return response;
        }
    	        
    }
