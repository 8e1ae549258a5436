package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UserDataJsonRequest extends ServerApi.JsonFormRequest {

    UserDataJsonRequest(ServerApi serverApi, Context context, JSONObject params, ApiCallback2 callback) {
        serverApi.super(context, "users/scheduled_statuses", params, callback);
    }
}
