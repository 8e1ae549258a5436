package unnamed;

import android.content.Context;

class ListRequest extends ServerApi.RawRequest {

    ListRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
        serverApi.super(context, "users/list", callback);
    }
}
