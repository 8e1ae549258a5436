/*
 * Form request to json/post whose answer is wrapped in the owning ServerApi's inner ApiResponse.
 * The ServerApi is kept because creating an inner-class instance needs its outer object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class JsonPostRequest extends ServerApi.FormRequest {

    private final ServerApi serverApi;

    JsonPostRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "json/post", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        return serverApi.new ApiResponse(responseObject);
    }
}
