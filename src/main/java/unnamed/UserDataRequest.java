/*
 * Fetches one message by id and returns its content text. It returns an empty string when the
 * request fails, when the answer has no message object, or when the message has no content.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class UserDataRequest extends ServerApi.RawRequest {

    UserDataRequest(ServerApi serverApi, Context context, String messageId, ApiRequestCallback callback) {
        serverApi.super(context, "message/get/" + messageId, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json)) {
            JSONObject message = json.optJSONObject("message");
            if (message != null) {
                return message.optString("content");
            }
        }
        return "";
    }
}
