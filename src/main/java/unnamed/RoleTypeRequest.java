/*
 * Fetches admin/service_teams and turns each entry of its service_teams array into an
 * HCServiceTeamListItem with the role, pager number, start and end as text. It always returns a
 * list: an empty one on failure, and on a malformed entry the entries read before it.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCServiceTeamListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoleTypeRequest extends ServerApi.FormRequest {

    RoleTypeRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/service_teams", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        ArrayList<HCServiceTeamListItem> items = new ArrayList<>();
        try {
            if (isSuccessful(json)) {
                JSONArray teams = json.getJSONArray("service_teams");
                for (int i = 0; i < teams.length(); i++) {
                    JSONObject team = teams.getJSONObject(i);
                    HCServiceTeamListItem item = new HCServiceTeamListItem();
                    // optString gives "" for a missing field instead of throwing, so only a
                    // missing array or an entry that is not an object stops the loop.
                    item.setRole(team.optString("role"));
                    item.setPagerNumber(team.optString("pager_number"));
                    item.setStartDateTime(team.optString("start"));
                    item.setEndDateTime(team.optString("end"));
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
