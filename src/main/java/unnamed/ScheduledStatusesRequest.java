package unnamed;

import android.content.Context;

import org.json.JSONObject;

class ScheduledStatusesRequest extends ServerApi.JsonFormRequest {

    ScheduledStatusesRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "users/scheduled_statuses", params, callback);
    }
}
