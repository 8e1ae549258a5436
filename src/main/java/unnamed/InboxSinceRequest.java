/*
 * Fetches thread/before/ with the given millisecond value. On success it adds any profiles and
 * then imports any threads into the data store, and it returns the answer's results_limited flag.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class InboxSinceRequest extends ServerApi.RawRequest {

    InboxSinceRequest(ServerApi serverApi, Context context, long sinceMillis, ApiRequestCallback callback) {
        serverApi.super(context, "thread/before/" + sinceMillis, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json) && dataStore != null) {
                if (json.has("profiles")) {
                    dataStore.addProfiles(json.getJSONArray("profiles"));
                }
                if (json.has("threads")) {
                    dataStore.importThreads(json.getJSONArray("threads"), false, false);
                }
                // A missing results_limited gives false, the same as a failed answer, a JSON error
                // or a missing data store, so callers can't tell these cases apart.
                return json.optBoolean("results_limited");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
