/*
 * Form request to users/cellphone/request_otp; the base class handles the answer.
 */
package unnamed;

import android.content.Context;

class InstitutionSelectRequest extends ServerApi.FormRequest {

    InstitutionSelectRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/cellphone/request_otp", callback);
    }
}
