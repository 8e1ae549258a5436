/*
 * Posts the given JSON params to the client data set save endpoint; a successful answer updates
 * the data store's client data sets when a store is set, and the JSON is returned unchanged in
 * every case.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class DataSetPostRequest extends ServerApi.JsonFormRequest {

    DataSetPostRequest(ServerApi serverApi, Context context, JSONObject params, ApiRequestCallback callback) {
        serverApi.super(context, "2015-09-01/client_data_set/save", params, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        // the answer holds the saved data sets, as client_data_set/get does
        if (isSuccessful(json) && dataStore != null) {
            dataStore.updateClientDataSets(json);
        }
        return json;
    }
}
