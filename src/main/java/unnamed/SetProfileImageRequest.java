/*
 * Uploads a new profile image as a multipart request. On success it sets the returned image id on
 * the data store's copy of the profile and passes that copy to AccountManager.
 */
package unnamed;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import org.json.JSONException;
import org.json.JSONObject;

class SetProfileImageRequest extends ServerApi.MultipartRequest {

        private final HCProfile profile;

        SetProfileImageRequest(ServerApi serverApi, Context context, HCProfile profile, ApiRequestCallback callback) {
            serverApi.super(context, "users/set_image", callback);
            this.profile = profile;
        }
   
        @Override
        protected Object parseResponse(JSONObject responseObject) {
            try {
                if (isSuccessful(responseObject) && dataStore != null) {
                    // Only the id of the caller's profile is used, to find the store's own
                    // instance; the caller's object is not changed, and nothing updates if the
                    // store lacks it.
                    HCProfile profileCopy = dataStore.findProfile(profile.get_id());
                    if (profileCopy != null) {
                        profileCopy.setProfileImageId(responseObject.getString("image_id"));
                        AccountManager.getInstance().updateProfile(profileCopy);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return responseObject;
        }
    }
