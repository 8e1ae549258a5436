package unnamed;

import android.content.Context;

class ThreadArchiveRequest extends ServerApi.FormRequest {
   
    ThreadArchiveRequest(ServerApi serverApi, Context context, ApiCallback2 callback) {
        serverApi.super(context, "thread/archive", callback);
    }
}
