/*
 * Raw request for users/details/ followed by the given value as is; the base class handles the
 * answer.
 */
package unnamed;

import android.content.Context;

class DetailsRequest extends ServerApi.RawRequest {

    DetailsRequest(ServerApi serverApi, Context context, String value, ApiRequestCallback callback) {
        serverApi.super(context, "users/details/" + value, callback);
    }
}
