/*
 * Form request to users/update_bad_pins; the answer is left to the base class's handling.
 */
package unnamed;

import android.content.Context;

class CountRequest extends ServerApi.FormRequest {

    CountRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/update_bad_pins", callback);
    }
}
