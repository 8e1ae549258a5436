package unnamed;

import android.content.Context;

class CellphoneOtpRequest extends ServerApi.FormRequest {

    CellphoneOtpRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/cellphone/request_otp", callback);
    }
}
