/*
 * Sends the caller's JSON params to delete a user status and passes the raw reply JSON straight
 * back.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class DeleteStatusRequest extends ServerApi.JsonFormRequest {
    	    
            DeleteStatusRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
                serverApi.super(context, "users/delete_status", params, callback);
            }
    	    
            @Override
            protected Object parseResponse(JSONObject json) {
                try {
                    // The reply is returned as-is whether or not isSuccessful passes; exceptions
                    // here are only printed.
                    isSuccessful(json);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                return json;
            }
        }
