/*
 * Sends a JSON form request that accepts the user agreement. On success it stores the user profile
 * from the reply in the data store, then returns the wrapped response to the callback.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class AgreementAcceptRequest extends ServerApi.JsonFormRequest {

        /**
         * Kept so parseResponse can build the inner ApiResponse, which needs an enclosing
         * ServerApi instance.
         */
        private final ServerApi serverApi;

        AgreementAcceptRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
            serverApi.super(context, "2014-11-01/users/agreement_accept", params, callback);
            this.serverApi = serverApi;
        }
   
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            ServerApi.ApiResponse response = serverApi.new ApiResponse(responseObject);
            // Profile storage is skipped when the response is not ok or no data store is attached,
            // but the wrapped response is returned in every case.
            if (response.isOk() && dataStore != null) {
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
