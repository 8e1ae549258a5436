/*
 * Asks "users/info" for the user, and UserRequest stores any returned profile.
 */
package unnamed;

import android.content.Context;

class UserInfoRequest extends UserRequest {

    UserInfoRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "users/info", callback);
    }
}
