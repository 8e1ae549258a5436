/*
 * Posts an update for the dnd override popup setting and returns the server reply JSON unchanged.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class DndOverridePopupRequest extends ServerApi.FormRequest {
        DndOverridePopupRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "users/update_dnd_override_popup", callback);
        }
    		
        @Override
        protected Object parseResponse(JSONObject json) {
            try { 
                // Success is checked but not acted on, and the reply is returned even if the check
                // throws.
                isSuccessful(json);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }        
    }
