/*
 * Fetches shifts and fills a ShiftsResponse with three lists built from the reply: shifts, roles
 * and integrated shifts. Nothing is added unless the response reports ok; a JSON error stops
 * parsing but keeps what was already added, and the response is returned either way.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCIntegratedShift;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCShift;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShiftsRequest extends ServerApi.RawRequest {

    /**
     * Kept to create ShiftsResponse, an inner class of ServerApi.
     */
    private final ServerApi serverApi;

    ShiftsRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "shifts", callback);
        this.serverApi = serverApi;
    }

    @Override
    protected Object parseResponse(JSONObject json) {
        ServerApi.ShiftsResponse response = serverApi.new ShiftsResponse(json);
        try {
            if (response.isOk()) {
                JSONArray shifts = json.optJSONArray("shifts");
                // The null check in the loop condition makes a missing or non-array key add
                // nothing instead of failing.
                for (int i = 0; shifts != null && i < shifts.length(); i++) {
                    response.shifts.add(new HCShift(shifts.getJSONObject(i)));
                }
                // the services the user covers by hand
                JSONArray roles = json.optJSONArray("roles");
                for (int i = 0; roles != null && i < roles.length(); i++) {
                    response.roles.add(new HCRole(roles.getJSONObject(i)));
                }
                JSONArray integratedShifts = json.optJSONArray("integrated_shifts");
                for (int i = 0; integratedShifts != null && i < integratedShifts.length(); i++) {
                    response.integratedShifts.add(new HCIntegratedShift(integratedShifts.getJSONObject(i)));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
