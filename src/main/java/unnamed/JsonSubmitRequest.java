/*
 * Form request to json/submit whose answer is wrapped in the owning ServerApi's inner ApiResponse.
 * The ServerApi is kept because creating an inner-class instance needs its outer object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class JsonSubmitRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;

    JsonSubmitRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "json/submit", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
