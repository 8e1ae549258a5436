/*
 * Posts a user info update and returns the server's reply JSON as-is to the callback.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UpdateUserInfoRequest extends ServerApi.FormRequest {
        
            UpdateUserInfoRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
                serverApi.super(context, "/users/update_user_info", callback);
            }
    		
            @Override
            protected Object parseResponse(JSONObject json) {
                try { 
                    // Whether isSuccessful passes, fails or throws, the same reply object is
                    // returned.
                    isSuccessful(json);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return json;
            }        
        }
