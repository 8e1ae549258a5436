/*
 * Posts an update to the cellphone popup setting and returns the reply JSON unchanged.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UpdateCellphonePopupRequest extends ServerApi.FormRequest {
        UpdateCellphonePopupRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "/users/update_cellphone_popup", callback);
        }
    		
        @Override
        protected Object parseResponse(JSONObject json) {
            try { 
                // The success check's result is ignored and any exception is only printed, so the
                // raw reply is returned in every case.
                isSuccessful(json);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }        
    }
