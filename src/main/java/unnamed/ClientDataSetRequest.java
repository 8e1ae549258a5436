/*
 * Fetches client data sets and merges a successful reply into the data store, passing the last
 * stored update time when one is known.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class ClientDataSetRequest extends ServerApi.RawRequest {

        ClientDataSetRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "2015-09-01/client_data_set/get", callback);
            // With no data store, or a stored time of 0 or less, no time_updated parameter is
            // sent.
            long lastTimeUpdated = dataStore != null ? dataStore.getClientDataSetsTimeUpdated() : 0;
            if (lastTimeUpdated > 0) {
                addParam("time_updated", String.valueOf(lastTimeUpdated));
            }
        }

        @Override
        protected Object parseResponse(JSONObject json) {
            if (isSuccessful(json) && dataStore != null) {
                dataStore.updateClientDataSets(json);
            }
            return json;
        }    
    }
