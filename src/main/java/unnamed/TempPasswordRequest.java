/*
 * Form request to admin/temp_password whose JSON reply reaches the callback wrapped as an
 * ApiResponse.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class TempPasswordRequest extends ServerApi.FormRequest {

    /**
     * Kept because ApiResponse is an inner class that needs its outer instance.
     */
    private final ServerApi serverApi;

    TempPasswordRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/temp_password", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
