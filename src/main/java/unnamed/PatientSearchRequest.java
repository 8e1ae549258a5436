/*
 * Runs a patient search and packs the reply into a PatientSearchResult. It holds matches keyed by
 * their id field, the patients, and a flag for whether the server limited the results. Each
 * patient passes through dataStore.addPatient, and the object it returns is the one kept, so the
 * result holds the store's instance.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.util.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PatientSearchRequest extends ServerApi.RawRequest {

    PatientSearchRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "2014-11-01/patients/search", callback);
    }

    @Override
    protected Object parseResponse(JSONObject responseObject) {
        ServerApi.PatientSearchResult result = new ServerApi.PatientSearchResult();
        try {
            if (isSuccessful(responseObject) && dataStore != null) {
                // Both results and patients are optional, so either collection can stay empty
                // while the result is still returned.
                if (responseObject.has("results")) {
                    JSONArray matchesArray = responseObject.getJSONArray("results");
                    for (int i = 0; i < matchesArray.length(); i++) {
                        JSONObject jsonMatch = matchesArray.getJSONObject(i);
                        HCSearchMatch match = new HCSearchMatch(jsonMatch);
                        String id = match.getStringField("id");
                        // Matches sharing an id overwrite each other, so the last one in the array
                        // wins.
                        result.matches.put(id, match);
                    }
                }
                if (responseObject.has("patients")) {
                    JSONArray patientsArray = responseObject.getJSONArray("patients");
                    for (int i = 0; i < patientsArray.length(); i++) {
                        JSONObject patientJson = patientsArray.getJSONObject(i);
                        HCPatient patient = new HCPatient(patientJson);
                        patient = dataStore.addPatient(patient);
                        result.patients.add(patient);
                    }
                }
                // An absent limited_results key counts as false rather than raising an error.
                result.limited = responseObject.has("limited_results")
                        && responseObject.getBoolean("limited_results");
                return result;
            }
        }
        catch (JSONException e) {
            LogHelper.logError("ServerAPI", "error processing search results", e);
        }
        // Null means the call failed, no data store exists, or an entry failed to parse; a parse
        // error partway discards everything already collected.
        return null;
    }
                                   
}
