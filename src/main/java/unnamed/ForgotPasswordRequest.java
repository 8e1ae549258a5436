/*
 * Posts a forgot-password request with handleAuthErrors cleared, leaving response handling to the
 * FormRequest base class.
 */
package unnamed;

import android.content.Context;

class ForgotPasswordRequest extends ServerApi.FormRequest {
   
    ForgotPasswordRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
            serverApi.super(context, "users/forgot", callback);
            handleAuthErrors = false;
        }
                
    }
