/*
 * Marks one message read with a form request to message/read/ followed by the message id; the
 * answer goes to the callback.
 */
package unnamed;

import android.content.Context;

class MessageReadRequest extends ServerApi.FormRequest {

    MessageReadRequest(ServerApi serverApi, Context context, String messageId, ApiRequestCallback callback) {
        serverApi.super(context, "message/read/" + messageId, callback);
    }
}
