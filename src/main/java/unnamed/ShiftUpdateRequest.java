/*
 * Sends the given JSON through a JsonBodyRequest to shifts/ followed by the shift's id, the same
 * path the delete request uses.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCShift;

import org.json.JSONObject;

class ShiftUpdateRequest extends ServerApi.JsonBodyRequest {

    ShiftUpdateRequest(ServerApi serverApi, Context context, HCShift shift, JSONObject data, ApiRequestCallback callback) {
        serverApi.super(context, "shifts/" + shift.get_id(), data, callback);
    }
}
