/*
 * Fetches a message's statuses from message/statuses/ followed by its id. On a successful answer,
 * it writes them into that message through the data store.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCMessage;

import org.json.JSONException;
import org.json.JSONObject;

class MessageResendRequest extends ServerApi.RawRequest {

    private final HCMessage message;

    MessageResendRequest(ServerApi serverApi, Context context, HCMessage message, ApiRequestCallback callback) {
        serverApi.super(context, "message/statuses/" + message.get_id(), callback);
        this.message = message;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            // Returns true only when the answer is successful, a data store exists and the
            // "statuses" array parses. A missing array throws JSONException, and the result is
            // false.
            if (isSuccessful(json) && dataStore != null) {
                message.updateStatuses(dataStore, json.getJSONArray("statuses"));
                return true;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
