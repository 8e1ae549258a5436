package unnamed;

import android.content.Context;

/**
 * Saves a group's changes; the server answers with the group as it does to a create.
 */
class GroupUpdateRequest extends GroupCreateRequest {

    GroupUpdateRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        super(serverApi, context, "group/update", callback);
    }
}
