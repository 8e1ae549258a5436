/*
 * Deletes a recipient group on the server, sending its id as the id form field. Once the server
 * confirms, it drops the same group from the local data store.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class GroupDeleteRequest extends ServerApi.FormRequest {
        /**
         * Kept so the local removal targets the same id that was sent.
         */
        private final String groupId;
    
        GroupDeleteRequest(ServerApi serverApi, Context context, String groupId, ApiRequestCallback callback) {
            serverApi.super(context, "group/delete", callback);
            this.groupId = groupId;
            addField("id", groupId);
        }
    
        @Override
        protected Object parseResponse(JSONObject json) {
            if (isSuccessful(json)) {
                if (dataStore != null) {
                    dataStore.removeRecipientGroup(groupId);
                }
            }
            return json;
        }
                                
    }
