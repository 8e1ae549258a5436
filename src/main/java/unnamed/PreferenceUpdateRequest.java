/*
 * A UserRequest posted to users/update_property, with replies handled as UserRequest handles them.
 */
package unnamed;

import android.content.Context;

class PreferenceUpdateRequest extends UserRequest {

    PreferenceUpdateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "users/update_property", callback);
    }
}
