/*
 * Fetches the recently used roles and returns them as a RolesHolder, one HCRole per entry in the
 * roles array, in server order.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCRole;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecentRolesRequest extends ServerApi.RawRequest {
   
    RecentRolesRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "roles/recent", callback);
    } 
    
    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            // No data store is checked here because the roles are only returned, never stored.
            if (isSuccessful(json)) {
                ServerApi.RolesHolder holder = new ServerApi.RolesHolder();
                JSONArray rolesArray = json.getJSONArray("roles");
                for (int i = 0; i < rolesArray.length(); i++) {
                    JSONObject jsonRole = rolesArray.getJSONObject(i);
                    HCRole role = new HCRole(jsonRole);  
                    holder.roles.add(role);
                }
                return holder;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Null is returned on failure or if any role fails to parse, dropping roles already read.
        return null;
    }
}
