/*
 * Posts to users/logout and hands back the whole reply as an ApiResponse, built from the kept
 * ServerApi because ApiResponse is one of its inner classes.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class PushTokenUnregisterRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;

    PushTokenUnregisterRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/logout", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
