/*
 * Raw request to the users/summary path, handing its outcome to the given callback.
 */
package unnamed;

import android.content.Context;

class SummaryRequest extends ServerApi.RawRequest {

    SummaryRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "users/summary", callback);
    }
}
