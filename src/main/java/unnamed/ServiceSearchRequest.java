/*
 * Asks the admin service-team users endpoint for users and turns the reply into
 * HCServiceTeamUserListItem rows, each with a name, an e-mail and a selected flag.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCServiceTeamUserListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceSearchRequest extends ServerApi.FormRequest {

    ServiceSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        // FormRequest is an inner class of ServerApi, so this request is tied to the given
        // ServerApi instance.
        serverApi.super(context, "admin/service_team_users", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        ArrayList<HCServiceTeamUserListItem> items = new ArrayList<>();
        try {
            // An unsuccessful reply gives an empty list; a JSON error partway through keeps the
            // rows already added and is only printed.
            if (isSuccessful(json)) {
                JSONArray users = json.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    HCServiceTeamUserListItem item = new HCServiceTeamUserListItem();
                    item.setName(user.optString("name"));
                    item.setEmail(user.optString("email"));
                    // users already on the service team come back selected
                    item.setSelected(user.optBoolean("selected"));
                    items.add(item);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
