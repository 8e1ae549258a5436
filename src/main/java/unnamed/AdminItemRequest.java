/*
 * Fetches admin/item/ followed by the given value and returns the whole JSON answer wrapped as a
 * ServerApi.ApiResponse.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class AdminItemRequest extends ServerApi.RawRequest {

    private final ServerApi serverApi;

    AdminItemRequest(ServerApi serverApi, Context context, String value, ApiRequestCallback callback) {
        // ServerApi.RawRequest is an inner class, so the ServerApi instance qualifies the super
        // call.
        serverApi.super(context, "admin/item/" + value, callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
