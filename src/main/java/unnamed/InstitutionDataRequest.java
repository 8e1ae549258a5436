/*
 * Form request for the institution's service teams. It turns the answer's service_teams array into
 * HCServiceTeams items carrying each team's id, iid, description, tag and role type.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCServiceTeams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InstitutionDataRequest extends ServerApi.FormRequest {

    InstitutionDataRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "admin/institution_service_teams", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        // A list is returned in every case: it is empty on a failed answer, and on a JSON error it
        // holds the teams read before the error.
        ArrayList<HCServiceTeams> teams = new ArrayList<>();
        try {
            if (isSuccessful(json)) {
                JSONArray array = json.getJSONArray("service_teams");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject team = array.getJSONObject(i);
                    HCServiceTeams item = new HCServiceTeams();
                    // optString gives an empty string for a missing field, so a team with missing
                    // fields still becomes an item.
                    item.setId(team.optString("id"));
                    item.setIid(team.optString("iid"));
                    item.setDescription(team.optString("description"));
                    item.setTag(team.optString("tag"));
                    item.setRoleType(team.optString("role_type"));
                    teams.add(item);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return teams;
    }
}
