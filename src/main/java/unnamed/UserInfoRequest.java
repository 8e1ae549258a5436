package unnamed;

import android.content.Context;

class UserInfoRequest extends UserRequest {

    UserInfoRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
        super(serverApi, context, "users/info", callback);
    }
}
