/*
 * Raw request for users/key/ followed by the given key as is; the base class handles the answer.
 */
package unnamed;

import android.content.Context;

class KeyFetchRequest extends ServerApi.RawRequest {

    KeyFetchRequest(ServerApi serverApi, Context context, String key, ApiRequestCallback callback) {
        serverApi.super(context, "users/key/" + key, callback);
    }
}
