package unnamed;

import android.content.Context;

class EntryRequest extends ServerApi.RawRequest {

    EntryRequest(ServerApi serverApi, Context context, String entryId, ApiCallback2 callback) {
        serverApi.super(context, "journal/entry/" + entryId, callback);
    }
}
