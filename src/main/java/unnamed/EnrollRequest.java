/*
 * Form request to users/enroll; the answer goes through the base class's handling.
 */
package unnamed;

import android.content.Context;

class EnrollRequest extends ServerApi.FormRequest {

    EnrollRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/enroll", callback);
    }
}
