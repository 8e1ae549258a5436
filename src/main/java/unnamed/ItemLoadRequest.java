/*
 * Raw request for item/load/ followed by the item id as is; the base class handles the answer.
 */
package unnamed;

import android.content.Context;

class ItemLoadRequest extends ServerApi.RawRequest {

    ItemLoadRequest(ServerApi serverApi, Context context, String itemId, ApiRequestCallback callback) {
        serverApi.super(context, "item/load/" + itemId, callback);
    }
}
