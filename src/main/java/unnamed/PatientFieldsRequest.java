/*
 * Fetches one patient's record, optionally scoped to a thread, and turns the patient's fields
 * array into detail info through the shared ServerApi parser.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCPatient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PatientFieldsRequest extends ServerApi.RawRequest {

    private final ServerApi serverApi;
   
    /**
     * The patient id goes into the path, so patient must be non-null. threadId may be null, in
     * which case no thread_id parameter is sent.
     */
    PatientFieldsRequest(ServerApi serverApi, Context context, HCPatient patient, String threadId, ApiRequestCallback callback) {
            serverApi.super(context, "2014-11-01/patients/" + patient.get_id(), callback);
            this.serverApi = serverApi;
            if (threadId != null) {
                addParam("thread_id", threadId);
            }
        }
    
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            try {
                if (isSuccessful(responseObject)) {
                    JSONObject patientJson = responseObject.getJSONObject("patient");
                    JSONArray fields = patientJson.getJSONArray("fields");
                    return serverApi.parseDetailInfo(fields, 0);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Null stands for an unsuccessful reply or a missing patient or fields key.
            return null;
        }
                        
    }
