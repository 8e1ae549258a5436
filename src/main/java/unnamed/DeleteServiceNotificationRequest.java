/*
 * Posts a delete-service-notification request and returns the raw reply JSON unchanged to the
 * callback.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class DeleteServiceNotificationRequest extends ServerApi.FormRequest {

            DeleteServiceNotificationRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
                serverApi.super(context, "users/delete_service_notification", callback);
            }
    
            @Override
            protected Object parseResponse(JSONObject json) {
                try {
                    // Whatever isSuccessful reports, the raw reply is returned; an exception from
                    // it is printed and does not stop the return.
                    isSuccessful(json);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
                return json;
            }
        }
