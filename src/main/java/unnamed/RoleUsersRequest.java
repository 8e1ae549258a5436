/*
 * Asks for the users of a role and resolves only the first result, a ref and type, against
 * references parsed from the same reply. A RoleHolder is returned whenever at least one result
 * exists. Its role is set only when that result resolves to an HCRole.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoleUsersRequest extends ServerApi.FormRequest {
   
    RoleUsersRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "roles/users", callback);
        }
    
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            ServerApi.RoleHolder holder = new ServerApi.RoleHolder();
            try {
                if (isSuccessful(responseObject) && dataStore != null) {
                    SessionManager.ReferenceMap refMap = dataStore.parseReferences(responseObject);
                    JSONArray resultsArray = responseObject.getJSONArray("results");
                    // An empty results array falls through to null rather than returning an empty
                    // holder.
                    if (resultsArray.length() > 0) {
                        JSONObject jsonMatch = resultsArray.getJSONObject(0);
                        String ref = jsonMatch.getString("ref");
                        String type = jsonMatch.getString("type");
                        HCBase referenceObject = dataStore.resolveReference(refMap, ref, type);
                        // A result that resolves to nothing or to a non-role object still returns
                        // the holder, with role left unset.
                        if (referenceObject instanceof HCRole) {
                            holder.role = (HCRole)referenceObject;
                        }
                        return holder;
                    }
                }
            }
            catch (JSONException e) {
                LogHelper.logError("ServerAPI", "error processing search results", e);
            }
            return null;
        }
                        
    }
