/*
 * Fetches the user list with a raw request to users/list, and the answer goes to the given
 * callback.
 */
package unnamed;

import android.content.Context;

class ListRequest extends ServerApi.RawRequest {

    ListRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/list", callback);
    }
}
