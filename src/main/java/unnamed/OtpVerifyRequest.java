/*
 * Posts a form request to users/cellphone/verify_otp and reports the server's answer to the
 * callback.
 */
package unnamed;

import android.content.Context;

class OtpVerifyRequest extends ServerApi.FormRequest {

    OtpVerifyRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/cellphone/verify_otp", callback);
    }
}
