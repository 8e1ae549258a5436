/*
 * Posts a form to "thread/reply/" plus the thread id and, on a successful answer, stores the
 * returned message in the request's store; parseResponse hands back the raw JSON in every case.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCMessage;

import org.json.JSONException;
import org.json.JSONObject;

class ThreadMessageRequest extends ServerApi.FormRequest {

    ThreadMessageRequest(ServerApi serverApi, Context context, String threadId, ApiRequestCallback callback) {
        serverApi.super(context, "thread/reply/" + threadId, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            // Nothing is stored without a store or a "message" object, and a parse failure is only
            // logged.
            if (isSuccessful(json) && dataStore != null && json.optJSONObject("message") != null) {
                HCMessage message = new HCMessage(dataStore, json.getJSONObject("message"));
                dataStore.addMessage(message, false);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
