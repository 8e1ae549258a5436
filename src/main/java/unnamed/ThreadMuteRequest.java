/*
 * Posts a mute request for one thread, with the thread id in the path, and leaves response
 * handling to the base class.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCThread;

class ThreadMuteRequest extends ServerApi.FormRequest {
   
    ThreadMuteRequest(ServerApi serverApi, Context context, HCThread thread, ApiRequestCallback callback) {
        serverApi.super(context, "thread/mute/" + thread.get_id(), callback);
    }
}
