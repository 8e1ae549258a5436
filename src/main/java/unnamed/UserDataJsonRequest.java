/*
 * Posts the given parameters as a JSON body to "users/scheduled_statuses", and leaves the answer
 * to the parent class's handling.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UserDataJsonRequest extends ServerApi.JsonFormRequest {

    UserDataJsonRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "users/scheduled_statuses", params, callback);
    }
}
