/*
 * Sends the authentication request and wraps whatever JSON comes back in an ApiResponse for the
 * callback.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class AuthRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;
   
    AuthRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "2014-11-01/users/auth", callback);
            this.serverApi = serverApi;
            // The flag is set per instance after the super call, so it applies to this request
            // only.
            handleAuthErrors = false;
        }
        
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            return serverApi.new ApiResponse(responseObject);
        }
    	        
    }
