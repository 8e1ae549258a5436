/*
 * Creates a thread and adds any returned profiles and the new thread to the data store. It then
 * reduces the reply to a (success, text) pair for the callback. Storing and building the pair sit
 * in separate try blocks, so a parse failure while storing does not stop the pair.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.seldeno.messenger.data.models.HCThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThreadCreateRequest extends ServerApi.FormRequest {
        ThreadCreateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "thread/create", callback);
        }
    
        @Override
        protected Object parseResponse(JSONObject json) {
            try {
                if (isSuccessful(json) && dataStore != null) {
                    if (json.has("profiles")) {
                        JSONArray profiles = json.getJSONArray("profiles");
                        dataStore.addProfiles(profiles);
                    }
                    HCThread thread = new HCThread(json.getJSONObject("thread"));
                    dataStore.addThread(thread, false, true);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Error takes precedence over message on failure. Null results on success without
                // a message key, on an error with neither key, or on any other status.
                if (isSuccessful(json) && json.has("message")) {
                    return new Pair<>(true, json.getString("message"));
                }
                else if (json.getString("status").equals("error") && json.has("error")) {
                    return new Pair<>(false, json.getString("error"));
                }
                else if (json.getString("status").equals("error") && json.has("message")) {
                    return new Pair<>(false, json.getString("message"));
                }
            }
            catch (JSONException e) {
                // ignore
            }
            return null;
        }
                        
    }
