package unnamed;

import android.content.Context;

class ForgotPasswordRequest extends ServerApi.FormRequest {
   
    ForgotPasswordRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
            serverApi.super(context, "users/forgot", callback);
            handleAuthErrors = false;
        }
                
    }
