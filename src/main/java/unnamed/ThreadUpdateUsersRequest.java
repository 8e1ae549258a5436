/*
 * Changes a thread's recipients on the server and mirrors the change locally. The constructor
 * works out which current recipients other than the user are not among the added ones. After a
 * successful reply, new messages are added, those recipients are removed, and each profile in the
 * reply becomes a recipient. The result is a (success, error text) pair.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCThread;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThreadUpdateUsersRequest extends ServerApi.FormRequest {
   
    /**
     * Filled in the constructor and only read in parseResponse, so the removal set reflects the
     * thread as it was when the request was built.
     */
    private final List<String> recipientIds;
    private final HCThread thread;

    ThreadUpdateUsersRequest(ServerApi serverApi, Context context, HCThread thread, List<HCRecipient> addedRecipients, ApiRequestCallback callback) {
            serverApi.super(context, "thread/update_users/" + thread.get_id(), callback);
            this.thread = thread;
            // ids of current recipients that are no longer part of the thread
            recipientIds = thread.getRecipientIdsWithoutMe(dataStore);
            // Example: with recipients A, B and C, adding B plus a group holding C leaves only A
            // to remove.
            for(HCRecipient recipient : addedRecipients) {
                HCBase owner = recipient.getOwner();
                if(owner instanceof HCProfile) {
                    recipientIds.remove(((HCProfile)owner).get_id());
                } else if(owner instanceof HCRecipientGroup) {
                    // A group removes all of its member ids at once.
                    recipientIds.removeAll(((HCRecipientGroup)owner).getRecipientIDs());
                }
            }
        }
    
        @Override
        protected Object parseResponse(JSONObject json) {
            try {
                if (isSuccessful(json) && dataStore != null) {
                    // isNull is true for a missing key or a JSON null, so either case skips adding
                    // messages.
                    if (!json.isNull("messages")) {
                        thread.addMessages(dataStore, json.getJSONArray("messages"), true);
                    }
                    for (String id : recipientIds) {
                        thread.removeRecipient(id);
                    }
                    if (json.has("profiles")) {
                        JSONArray profilesArray = json.getJSONArray("profiles");
                        List<HCProfile> profileObjects = dataStore.addProfiles(profilesArray);
                        for (HCProfile profile : profileObjects) {
                            thread.addRecipient(profile.get_id());
                        }
                    }
                    return new Pair<>(true, "");
                }
                else if (json.getString("status").equals("error") && json.has("error")) {
                    return new Pair<>(false, json.getString("error"));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Also returned when the status is error without an error key, or when parsing throws.
            return new Pair<>(false, "Unknown error");
        }
                                
    }
