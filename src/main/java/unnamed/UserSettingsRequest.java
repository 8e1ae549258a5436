/*
 * Posts a form to "users/settings" and keeps the parent class's handling of the answer.
 */
package unnamed;

import android.content.Context;

class UserSettingsRequest extends ServerApi.FormRequest {

    UserSettingsRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/settings", callback);
    }
}
