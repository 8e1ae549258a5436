/*
 * Posts a thread archive request, leaving response handling to the FormRequest base class.
 */
package unnamed;

import android.content.Context;

class ThreadArchiveRequest extends ServerApi.FormRequest {
   
    ThreadArchiveRequest(ServerApi serverApi, Context context, ApiRequestCallback callback) {
        serverApi.super(context, "thread/archive", callback);
    }
}
