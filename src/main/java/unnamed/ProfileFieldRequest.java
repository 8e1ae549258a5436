/*
 * Fetches one page of a profile's patients from profile/patients/<profile id>, sending the page
 * token as cursor when one is given. A successful reply becomes a ServerApi.PatientsPage that
 * holds the patients (merged into dataStore when present), the next cursor and a map of access
 * tokens by patient id. A failed or malformed reply yields null.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProfileFieldRequest extends ServerApi.RawRequest {

    ProfileFieldRequest(ServerApi serverApi, Context context, HCProfile profile, String pageToken, ApiRequestCallback callback) {
        serverApi.super(context, "profile/patients/" + profile.get_id(), callback);
        if (pageToken != null) {
            addParam("cursor", pageToken);
        }
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        try {
            if (isSuccessful(json)) {
                List<HCPatient> patients = new ArrayList<>();
                JSONArray patientsArray = json.getJSONArray("patients");
                for (int i = 0; i < patientsArray.length(); i++) {
                    HCPatient patient = new HCPatient(patientsArray.getJSONObject(i));
                    if (dataStore != null) {
                        // The page keeps whatever addPatient returns, not the object parsed here.
                        patient = dataStore.addPatient(patient);
                    }
                    patients.add(patient);
                }
                // patient id -> the access token that opens that patient in this profile's context
                Map<String, String> accessTokens = new HashMap<>();
                JSONObject tokens = json.optJSONObject("access_tokens");
                if (tokens != null) {
                    Iterator<String> it = tokens.keys();
                    while (it.hasNext()) {
                        String patientId = it.next();
                        accessTokens.put(patientId, tokens.getString(patientId));
                    }
                }
                // Both a missing and a JSON null cursor become Java null; without the isNull
                // check, optString would turn a JSON null into the string "null".
                String cursor = json.isNull("cursor") ? null : json.optString("cursor", null);
                return new ServerApi.PatientsPage(patients, cursor, accessTokens);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
