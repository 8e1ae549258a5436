/*
 * Posts a form to "admin/users" and wraps the whole answer in an ApiResponse. The ServerApi is
 * kept because that inner class must be created through it.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UserSearchRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;

    UserSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/users", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
