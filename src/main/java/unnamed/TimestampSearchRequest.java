/*
 * Runs a thread search and loads the answer into the request's store: the inbox is emptied unless
 * the results extend what is shown, then profiles and then threads are imported. The caller
 * receives whether the server limited the results.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class TimestampSearchRequest extends ServerApi.RawRequest {

    // true when the results extend the threads already shown, false for a new search
    private final boolean extended;

    TimestampSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback, boolean extended) {
        serverApi.super(context, "thread/search", callback);
        this.extended = extended;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json) && dataStore != null) {
                // A new search replaces the inbox, while an extended one keeps the earlier threads
                // and adds to them.
                if (!extended) {
                    dataStore.clearInbox();
                }
                if (json.has("profiles")) {
                    dataStore.addProfiles(json.getJSONArray("profiles"));
                }
                if (json.has("threads")) {
                    dataStore.importThreads(json.getJSONArray("threads"), false, false);
                }
                return json.optBoolean("results_limited");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // A failed answer, a missing store or bad JSON all report the results as not limited.
        return false;
    }
}
