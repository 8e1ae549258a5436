/*
 * Asks "users/status", and UserRequest stores the user profile that any successful answer carries.
 */
package unnamed;

import android.content.Context;

class UserStatusRequest extends UserRequest {

    UserStatusRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "users/status", callback);
    }
}
