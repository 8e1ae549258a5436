/*
 * Sends the given JSON params through a JsonFormRequest to users/schedule_status; the callback
 * receives the result.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class StatusScheduleRequest extends ServerApi.JsonFormRequest {

    StatusScheduleRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "users/schedule_status", params, callback);
    }
}
