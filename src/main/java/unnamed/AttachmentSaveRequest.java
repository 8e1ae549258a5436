/*
 * Uploads an attachment as a multipart request. On success it writes the server-assigned id back
 * onto the same attachment object and marks it saved.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCAttachment;

import org.json.JSONException;
import org.json.JSONObject;

class AttachmentSaveRequest extends ServerApi.MultipartRequest {

        /**
         * This is the caller's own instance and parseResponse mutates it.
         */
        private final HCAttachment attachment;

        AttachmentSaveRequest(ServerApi serverApi, Context context, HCAttachment attachment, ApiRequestCallback callback) {
            serverApi.super(context, "message/attachment_save", callback);
            this.attachment = attachment;
        }
   
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            try {
                if (isSuccessful(responseObject)) {
                    // If the reply lacks id, getString throws before setSaved runs, so the
                    // attachment stays unsaved while the raw reply is still returned.
                    attachment.set_id(responseObject.getString("id"));
                    attachment.setSaved();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return responseObject;
        }
    }
