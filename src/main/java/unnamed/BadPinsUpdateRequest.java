package unnamed;

import android.content.Context;

class BadPinsUpdateRequest extends ServerApi.FormRequest {

    BadPinsUpdateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/update_bad_pins", callback);
    }
}
