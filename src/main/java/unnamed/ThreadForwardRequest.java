/*
 * Fetches one page of a profile's threads from profile/threads/ plus its id, passing lastThread's
 * id as before when one is given and omitting it otherwise. parseResponse stores any returned
 * profiles and each thread in dataStore, then returns the threads with the results_limited flag as
 * a ThreadListResult.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThreadForwardRequest extends ServerApi.RawRequest {

    ThreadForwardRequest(ServerApi serverApi, Context context, HCProfile profile, HCThread lastThread, ApiRequestCallback callback) {
        serverApi.super(context, "profile/threads/" + profile.get_id(), callback);
        if (lastThread != null) {
            addParam("before", lastThread.get_id());
        }
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            // An unsuccessful reply, a missing dataStore or malformed JSON all give null.
            if (isSuccessful(json) && dataStore != null) {
                if (json.has("profiles")) {
                    dataStore.addProfiles(json.getJSONArray("profiles"));
                }
                List<HCThread> threads = new ArrayList<>();
                JSONArray threadsArray = json.getJSONArray("threads");
                for (int i = 0; i < threadsArray.length(); i++) {
                    // The result keeps the thread returned by storeThread, not the freshly parsed
                    // one.
                    threads.add(dataStore.storeThread(new HCThread(threadsArray.getJSONObject(i)), false, false));
                }
                return new ServerApi.ThreadListResult(threads, json.optBoolean("results_limited"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
