/*
 * Sends a user reset request. It returns the reply JSON on success, the server's message string on
 * an error status, and the raw JSON otherwise.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class ResetUserRequest extends ServerApi.RawRequest {
   
    ResetUserRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "2019-11-01/users/reset", callback);
        }
    
        @Override
        protected Object parseResponse(JSONObject json) {
            try { 
                if (isSuccessful(json)) {
                    return json;
                }
                else if (json.getString("status").equals("error")) {
                    return json.getString("message");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when status is neither success nor error, or when reading status or message
            // throws.
            return json;
        }        
    }
