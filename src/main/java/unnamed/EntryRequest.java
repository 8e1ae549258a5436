/*
 * Raw request for journal/entry/ followed by the entry id as is; the base class handles the
 * answer.
 */
package unnamed;

import android.content.Context;

class EntryRequest extends ServerApi.RawRequest {

    EntryRequest(ServerApi serverApi, Context context, String entryId, ApiRequestCallback callback) {
        serverApi.super(context, "journal/entry/" + entryId, callback);
    }
}
