/*
 * Keeps the state that every profile screen shares. onCreate resolves the session, a
 * PhotoViewModel and the profile from the fragment arguments. onResume registers a receiver for
 * profile-update broadcasts that calls updateViews, and onPause unregisters it. A photo returned
 * to onActivityResult under request code 5000 becomes the pending photo, is drawn at once through
 * updateViews and loadProfileImage, and is uploaded with ServerApi, and either callback clears it
 * again. Subclasses override updateViews to redraw their own views from profile and the pending
 * photo.
 */
package com.seldeno.messenger.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seldeno.messenger.PhotoPickerActivity;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.AvatarLoader;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.ImageLoader;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

// base functionality shared across profile fragments
public abstract class BaseProfileFragment extends BaseActivityFragment {
    private static final String TAG = "ProfileFragment";

    // retains state across screen rotations
    public static class PhotoViewModel extends ViewModel {
        /**
         * Bitmap sent in the current upload, held so loadProfileImage can draw it before the
         * server answers; it stays null when no photo is pending, and also while a delete (a null
         * upload) is in flight.
         */
        Bitmap pendingPhoto;
    }

    private PhotoViewModel viewModel;
    private SessionManager session;
    // input
    protected String profileName;
    protected HCProfile profile;

    /**
     * Redraws only when the broadcast names this fragment's profile; an update for another profile
     * id, or one arriving after the fragment has lost its context, is ignored.
     */
    private final BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (getContext() == null) {
                return;
            }

            if ("com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED".equals(action)) {
                String profileId = intent.getStringExtra("profile_id");

                // profile.get_id() is the receiver of equals, so a missing profile_id extra simply
                // fails the match instead of throwing.
                if (profile != null && profile.get_id().equals(profileId)) {
                    updateViews();
                }
            }
        }
    };

    protected SessionManager getSession() {
        return session;
    }

    protected boolean hasPendingPhoto() {
        // Depends on viewModel, which exists only after onCreate has run.
        return viewModel.pendingPhoto != null;
    }

    protected boolean isCurrentUserProfile() {
        return profile != null && profile.isCurrentProfile(session);
    }

    protected void updateViews() {}

    // Clears the profile photo by uploading no image
    protected void deleteProfilePhoto() {
        uploadProfilePhoto(null);
    }

    /**
     * Sets pendingPhoto before calling updateViews so the new image shows before the network call
     * finishes. A null bitmap is passed straight to setProfileImage, which is how
     * deleteProfilePhoto asks for the photo to be cleared.
     */
    private void uploadProfilePhoto(Bitmap picked) {
        // save on device orientation change
        viewModel.pendingPhoto = picked;
        updateViews();
        notifyListenerItem(R.string.progress_dialog_save_message);
        // The callbacks hold only a weak reference, so a slow request does not keep a destroyed
        // fragment alive. Both outcomes clear pendingPhoto before the attach check, so the photo
        // is dropped even when the fragment is gone. Only a still-attached fragment redraws and
        // closes the progress item.
        final WeakReference<BaseProfileFragment> weakRef = new WeakReference<>(this);

        ServerApi.getInstance().setProfileImage(requireContext(), profile, viewModel.pendingPhoto,
                new ApiRequestCallback() {
                    @Override
                    public void apiRequestSucceeded(Object result) {
                        final BaseProfileFragment fragment = weakRef.get();
                        viewModel.pendingPhoto = null;
                        if (fragment == null || !fragment.isAttachedAndActive()) {
                            return;
                        }

                        updateViews();
                        notifyListenerFinished();
                    }

                    @Override
                    public void apiRequestFailed(Exception e) {
                        final BaseProfileFragment fragment = weakRef.get();
                        viewModel.pendingPhoto = null;
                        if (fragment == null || !fragment.isAttachedAndActive()) {
                            return;
                        }

                        updateViews();
                        notifyListenerFinished();
                    }
                });
    }

    /**
     * Draws nothing when there is no session; active-user profiles get the user drawable, all
     * others a fixed resource.
     */
    protected void loadDefaultImage(ImageView imageView) {
        if (session != null) {
            imageView.setImageBitmap(session.loadBitmap(getContext(),
                    profile != null && profile.isActiveUser() ? R.drawable.user : 2131231311));
        }
    }

    protected void loadProfileImage(ImageView imageView) {
        // A pending photo takes priority over the stored avatar, so the picked image stays visible
        // while the upload runs; with no profile at all, a fixed resource is drawn instead.
        if (viewModel.pendingPhoto != null) {
            imageView.setImageBitmap(viewModel.pendingPhoto);
        } else {
            if (profile != null) {
                AvatarLoader.loadProfileAvatarWithCallback(getContext(), imageView, profile, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {

                    }
                });
            } else
                imageView.setImageBitmap(session.loadBitmap(getContext(), 2131231311));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 5000 is the request code passed to startActivityForResult for the photo picker. An OK
        // result with a decodable bitmap is logged and uploaded, and a cancel returns silently.
        // Any other result code, or an OK with a null bitmap, falls through to the error toast.
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap result = PhotoPickerActivity.loadPickedPhoto(data);

                if (result != null) {
                    Analytics.logEvent("New_Profile_Picture");
                    uploadProfilePhoto(result);
                    return;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            Toast.makeText(getContext(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        // session may be null; the arguments are then not read and profile stays null.
        session = SessionManager.getCurrent();
        viewModel = new ViewModelProvider(this).get(PhotoViewModel.class);

        // get profile info from the fragment arguments
        Bundle extras = getArguments();

        if (extras != null && session != null) {
            // An id looked up in the session takes precedence over a JSON copy of the profile; the
            // display name is read in either case.
            if (extras.containsKey("EXTRA_INPUT_PROFILE_ID"))
                profile = session.findProfile(extras.getString("EXTRA_INPUT_PROFILE_ID"));
            else if (extras.containsKey("EXTRA_INPUT_PROFILE_JSON"))
                profile = new HCProfile(extras.getString("EXTRA_INPUT_PROFILE_JSON"));

            profileName = extras.getString("EXTRA_INPUT_PROFILE_NAME");
        }

        if (profile == null)
            LogHelper.logEncoded(TAG, "profile fragment started with no profile");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);
        // Paired with the registration in onResume, so broadcasts reach the fragment only while it
        // is resumed.
        DataStoreBroadcastManager.getInstance().unregisterReceiver(profileUpdateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        DataStoreBroadcastManager.getInstance().registerReceiver(profileUpdateReceiver,
                "com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED");

        // Redraws on every resume so changes made while paused still appear.
        if (session != null) {
            updateViews();
        }
    }
}
