/*
 * Fetches group/get/ followed by the group id. A successful answer's group is added to the data
 * store when one is set. The raw JSON is returned either way, even when the group fails to parse.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCRecipientGroup;

import org.json.JSONException;
import org.json.JSONObject;

class GroupGetRequest extends ServerApi.RawRequest {

    GroupGetRequest(ServerApi serverApi, Context context, String groupId, ApiRequestCallback callback) {
        serverApi.super(context, "group/get/" + groupId, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json) && dataStore != null) {
                dataStore.addRecipientGroup(new HCRecipientGroup(json.getJSONObject("group")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
