/*
 * Posts the given JSON params to admin/update_service_team_users; the answer is left to the base
 * class.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class InstitutionRolesUpdateRequest extends ServerApi.JsonFormRequest {

    InstitutionRolesUpdateRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "admin/update_service_team_users", params, callback);
    }
}
