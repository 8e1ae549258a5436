/*
 * Fetches users/overview as a raw request, and the answer goes to the callback.
 */
package unnamed;

import android.content.Context;

class OverviewRequest extends ServerApi.RawRequest {

    OverviewRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/overview", callback);
    }
}
