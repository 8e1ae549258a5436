/*
 * Posts to the users/session endpoint and returns the whole reply wrapped in an ApiResponse, with
 * no checks made here.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class SessionRequest extends ServerApi.FormRequest {

    /**
     * Needed to build ApiResponse, an inner class of ServerApi.
     */
    private final ServerApi serverApi;

    SessionRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "2015-09-01/users/session", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
