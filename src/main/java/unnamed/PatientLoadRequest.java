/*
 * Starts watching a patient by posting to 2014-11-01/patients/watch/ followed by the patient's id.
 * On a successful answer it marks the local patient as watched. The raw JSON is returned either
 * way.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;

import org.json.JSONObject;

class PatientLoadRequest extends ServerApi.FormRequest {

    private final HCPatient patient;

    PatientLoadRequest(ServerApi serverApi, Context context, HCPatient patient, ApiRequestCallback callback) {
        serverApi.super(context, "2014-11-01/patients/watch/" + patient.get_id(), callback);
        this.patient = patient;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        if (isSuccessful(json)) {
            patient.setIsWatched(true);
        }
        return json;
    }
}
