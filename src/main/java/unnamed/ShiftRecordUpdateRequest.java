/*
 * Sends the given JSON through a JsonFormRequest to shifts/record/ followed by the shift's id; the
 * callback receives the result.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCShift;

import org.json.JSONObject;

class ShiftRecordUpdateRequest extends ServerApi.JsonFormRequest {

    ShiftRecordUpdateRequest(ServerApi serverApi, Context context, HCShift shift, JSONObject data, ApiRequestCallback callback) {
        serverApi.super(context, "shifts/record/" + shift.get_id(), data, callback);
    }
}
