/*
 * Stops watching a patient by posting to 2014-11-01/patients/unwatch/ followed by the patient's
 * id. On a successful answer it marks the local patient as not watched. The raw JSON is returned
 * either way.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;

import org.json.JSONObject;

class PatientInfoRequest extends ServerApi.FormRequest {

    private final HCPatient patient;

    PatientInfoRequest(ServerApi serverApi, Context context, HCPatient patient, ApiRequestCallback callback) {
        serverApi.super(context, "2014-11-01/patients/unwatch/" + patient.get_id(), callback);
        this.patient = patient;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json)) {
            patient.setIsWatched(false);
        }
        return json;
    }
}
