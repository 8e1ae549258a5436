/*
 * Runs a profile search and resolves each hit, given as a ref and type, against the references
 * parsed from the same reply. Resolved objects go into the result list, with their match data
 * keyed by the object's unique id. Hits that do not resolve are dropped.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileSearchRequest extends ServerApi.RawRequest {
    
    ProfileSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "profile/search3", callback);
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        ServerApi.BaseSearchResult result = new ServerApi.BaseSearchResult();
        try {
            if (isSuccessful(responseObject) && dataStore != null) {
                // The reference map must be built from this reply before any ref in results can be
                // resolved.
                SessionManager.ReferenceMap refMap = dataStore.parseReferences(responseObject);
                JSONArray matchesArray = responseObject.getJSONArray("results");
                for (int i = 0; i < matchesArray.length(); i++) {
                    JSONObject jsonMatch = matchesArray.getJSONObject(i);
                    String ref = jsonMatch.getString("ref");
                    String type = jsonMatch.getString("type");
                    HCBase referenceObject = dataStore.resolveReference(refMap, ref, type);
                    if (referenceObject != null) {
                        result.results.add(referenceObject);
                        HCSearchMatch match = new HCSearchMatch(jsonMatch);
                        result.matches.put(referenceObject.getUniqueId(), match);
                    }
                }
                // limited_results is read with getBoolean, so a reply without it throws and
                // discards the whole result.
                result.limited = responseObject.getBoolean("limited_results");
                return result;
            }
        }
        catch (JSONException e) {
            LogHelper.logError("ServerAPI", "error processing search results", e);
        }
        // Null covers failure, no data store, or a parse error.
        return null;
    }
                        
}
