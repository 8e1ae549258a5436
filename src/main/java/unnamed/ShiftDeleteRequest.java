/*
 * Sends a request with no body to shifts/ followed by the given shift's id; the shift must have an
 * id.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCShift;

class ShiftDeleteRequest extends ServerApi.BodilessRequest {

    ShiftDeleteRequest(ServerApi serverApi, Context context, HCShift shift, ApiRequestCallback callback) {
        serverApi.super(context, "shifts/" + shift.get_id(), callback);
    }
}
