/*
 * Form request that creates a recipient group; its path constructor lets subclasses use other
 * group endpoints. On success the answer's group is built, added to the data store when one is
 * set, and returned. An error answer with a message returns that message string, and anything else
 * returns null, so callers must check which type they get.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCRecipientGroup;

import org.json.JSONException;
import org.json.JSONObject;

class GroupCreateRequest extends ServerApi.FormRequest {

    GroupCreateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        this(serverApi, context, "group/create", callback);
    }

    GroupCreateRequest(ServerApi serverApi, Context context, String path, ApiRequestCallback callback) {
        serverApi.super(context, path, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json)) {
                HCRecipientGroup group = new HCRecipientGroup(json.getJSONObject("group"));
                if (dataStore != null) {
                    dataStore.addRecipientGroup(group);
                }
                return group;
            }
            else if (json.getString("status").equals("error") && json.has("message")) {
                // e.g. another group of the user already has this name
                return json.getString("message");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached on a JSON error, e.g. a success answer with no group or an answer with no
        // status.
        return null;
    }
}
