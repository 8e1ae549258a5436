/*
 * Fetches users/config; a successful answer updates the data store's config when a store is set,
 * and the raw JSON is returned to the caller either way.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

class ConfigRequest extends ServerApi.RawRequest {

    ConfigRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/config", callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json) && dataStore != null) {
            dataStore.updateConfig(json);
        }
        return json;
    }
}
