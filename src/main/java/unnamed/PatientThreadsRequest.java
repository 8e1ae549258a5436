/*
 * Loads a patient's threads and imports the profiles and threads into the data store. It records
 * any new thread ids on the patient and re-sorts those ids by last-message time. The Boolean
 * result says whether the server limited the results, and is false on failure.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCThread;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PatientThreadsRequest extends ServerApi.RawRequest {
        /**
         * The patient whose thread id list is extended and re-ordered in place.
         */
        private final HCPatient patient;
        PatientThreadsRequest(ServerApi serverApi, Context context, HCPatient patient, ApiRequestCallback callback) {
            serverApi.super(context, "2015-02-01/patients/threads/" + patient.get_id(), callback);
            this.patient = patient;
        }
    
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            if (isSuccessful(responseObject) && dataStore != null) {
                dataStore.importProfilesAndThreads(responseObject);
                try {
                    JSONArray threadsArray = responseObject.getJSONArray("threads");
                    for (int i = 0; i < threadsArray.length(); i++) {
                        JSONObject threadJson = threadsArray.getJSONObject(i);
                        String threadId = threadJson.getString("_id");
                        // The contains check keeps this loop from adding an id the patient already
                        // has.
                        if (!patient.getThreadIds().contains(threadId)) {
                            patient.getThreadIds().add(threadId);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // The sort runs even if reading threads failed, so existing ids are still ordered.
                // The comparator looks each id up in the store and calls getTimeLastMessage on the
                // result, so every id must resolve to a thread there.
                final SessionManager ds = dataStore;
                // most recent last message first
                Collections.sort(patient.getThreadIds(), new Comparator<String>() {
                    public int compare(String  lhsThreadId, String rhsThreadId) {
                        HCThread lhsThread = ds.getThread(lhsThreadId);
                        HCThread rhsThread = ds.getThread(rhsThreadId);
                        // Comparing rhs to lhs reverses the natural order, so a thread with a
                        // newer last message sorts ahead of an older one.
                        return rhsThread.getTimeLastMessage().compareTo(lhsThread.getTimeLastMessage());
                    }
                });
                boolean resultsLimited = false;
                try {
                    if (responseObject.has("results_limited")) {
                        resultsLimited = responseObject.getBoolean("results_limited");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // A missing results_limited key or an unreadable value leaves this false.
                return resultsLimited;
            }
            return false;
        }
                
    }
