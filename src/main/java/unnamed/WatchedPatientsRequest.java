/*
 * Runs the given GraphQL query and turns its data into a PatientListResult holding the watched and
 * the recent patients. When there is a store, each parsed patient is passed to it, and the list
 * keeps what the store returns. A failed answer or bad JSON yields null.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WatchedPatientsRequest extends ServerApi.GraphqlQueryRequest {

    WatchedPatientsRequest(ServerApi serverApi, Context context, String query, ApiRequestCallback callback) {
        serverApi.super(context, query, null, callback);
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json)) {
                JSONObject data = json.getJSONObject("data");
                ServerApi.PatientListResult result = new ServerApi.PatientListResult();
                addPatients(data.optJSONArray("watched_patients"), result.watchedPatients);
                addPatients(data.optJSONArray("recent_patients"), result.recentPatients);
                return result;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void addPatients(JSONArray patientsArray, List<HCPatient> patients) throws JSONException {
        // A missing array leaves that list empty rather than failing.
        if (patientsArray == null) {
            return;
        }
        for (int i = 0; i < patientsArray.length(); i++) {
            HCPatient patient = new HCPatient(patientsArray.getJSONObject(i));
            if (dataStore != null) {
                // The list keeps the object that addPatient returns in place of the freshly parsed
                // one.
                patient = dataStore.addPatient(patient);
            }
            patients.add(patient);
        }
    }
}
