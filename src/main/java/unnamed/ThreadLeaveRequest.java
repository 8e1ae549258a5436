/*
 * Leaves a thread on the server, adds the returned message to the data store, and removes the
 * current user from the thread's recipients locally.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCThread;

import org.json.JSONException;
import org.json.JSONObject;

class ThreadLeaveRequest extends ServerApi.FormRequest {
   
    private final HCThread thread;
   
    ThreadLeaveRequest(ServerApi serverApi, Context context, HCThread thread, ApiRequestCallback callback) {
            serverApi.super(context, "thread/leave/" + thread.get_id(), callback);
            this.thread = thread;
        }
    
        @Override
        protected Object parseResponse(JSONObject json) {
            try {
                if (isSuccessful(json) && dataStore != null) {
                    // A reply without a message object throws before the recipient removal, so the
                    // thread keeps the user locally while the raw reply is still returned.
                    HCMessage message = new HCMessage(dataStore, json.getJSONObject("message"));
                    dataStore.addMessage(message, true);
                    thread.removeRecipient(dataStore.getProfileId());
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
                
    }
