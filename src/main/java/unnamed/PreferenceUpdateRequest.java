package unnamed;

import android.content.Context;

class PreferenceUpdateRequest extends UserRequest {

    PreferenceUpdateRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
        super(serverApi, context, "users/update_property", callback);
    }
}
