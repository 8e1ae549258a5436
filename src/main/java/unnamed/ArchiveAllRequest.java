/*
 * Posts a request that archives all threads, refreshes the stored counters from the reply, and
 * returns the archive metadata as a ResultMeta.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class ArchiveAllRequest extends ServerApi.FormRequest {
   
    ArchiveAllRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "2019-07-01/thread/archive_all", callback);
    }
    
    @Override
    protected Object parseResponse(JSONObject responseObject) {
        try {
            // Counters are updated before is_async and archived are read, so a reply missing
            // either key still refreshes the counters but yields null.
            if (isSuccessful(responseObject) && dataStore != null) {
                dataStore.updateCounters(getContext(), responseObject);
                ServerApi.ResultMeta resultMeta = new ServerApi.ResultMeta();
                resultMeta.isAsync = responseObject.getBoolean("is_async");
                resultMeta.archivedCount = responseObject.getInt("archived");
                return resultMeta;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Null covers failure, no data store, or a parse error.
        return null;
    }
                    
    }
