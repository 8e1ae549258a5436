package unnamed;

import android.content.Context;

/**
 * Resets the app PIN; the server answers as it does to a PIN change.
 */
class PinResetRequest extends PinChangeRequest {

    PinResetRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "users/reset_pin", callback);
    }
}
