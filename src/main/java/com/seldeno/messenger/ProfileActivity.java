/*
 * Shows one profile either as a read-only view or as an editable form, picking the fragment from
 * intent extras written by the three static factory methods. onCreate gets the profile from the
 * current session's cache by ID or by parsing a JSON snapshot, and finishes when neither gives
 * one; it then hands all extras to the fragment it adds. In edit mode the toolbar's done action
 * reads the cell phone field from that fragment and sends it to the server. On an "ok" status it
 * updates the cached session profile and closes. A title and selection submitted by an
 * InputFragment are kept here and carried across recreation through the saved-state bundle.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.fragments.InputFragment;
import com.seldeno.messenger.fragments.ProfileEditFragment;
import com.seldeno.messenger.fragments.ProfileViewFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

public class ProfileActivity extends BaseActivity implements InputFragment.OnInputListener {

    /**
     * Set once in onCreate from EXTRA_EDIT_MODE; it picks the toolbar title, the fragment class
     * and whether the save menu is inflated.
     */
    boolean editMode;
    /**
     * Holds the cell phone text last sent by the done action; the success callback writes this
     * value into the session profile.
     */
    public String newName = null;
    private HCProfile profile;
    /**
     * These hold the values from onValueSubmitted; onSaveInstanceState writes them to the bundle
     * and onCreate reads them back, so they survive recreation. Null means nothing was submitted
     * or it was cleared.
     */
    private String savedSelection;
    private String savedTitle;

    /**
     * Passes only the ID when the current session already caches the profile, because onCreate
     * looks it up there. Otherwise the whole JSON is sent so onCreate can rebuild the profile
     * without the cache. With a thread, the thread ID becomes the access token with type "t", and
     * an external profile also gets the thread subject under EXTRA_INPUT_PROFILE_NAME.
     */
    public static Intent createProfileIntent(Context context, HCProfile profile, HCThread thread) {
        Intent intent = new Intent(context, ProfileActivity.class);
        SessionManager current = SessionManager.getCurrent();
        String id = profile.get_id();
        if (current != null && current.findProfile(id) != null) {
            intent.putExtra("EXTRA_INPUT_PROFILE_ID", id);
        } else {
            intent.putExtra("EXTRA_INPUT_PROFILE_JSON", profile.getJson_data().toString());
        }
        if (thread != null) {
            if (profile.isExternal()) {
                intent.putExtra("EXTRA_INPUT_PROFILE_NAME", thread.getSubject());
            }
            intent.putExtra("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_TYPE", "t");
            intent.putExtra("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_ID", thread.get_id());
        }
        return intent;
    }

    /**
     * Token extras are added only when both type and ID are non-null, so the fragment never sees
     * half of a token pair. The ID must be in the current session's cache, or onCreate finishes.
     */
    public static Intent createTokenProfileIntent(Context context, String profileId, String tokenType, String tokenId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("EXTRA_INPUT_PROFILE_ID", profileId);
        if (!(tokenType == null || tokenId == null)) {
            intent.putExtra("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_TYPE", tokenType);
            intent.putExtra("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_ID", tokenId);
        }
        return intent;
    }

    /**
     * Edit mode always goes by ID, so the profile must be in the current session's cache;
     * fromDialog is passed on to ProfileEditFragment.newInstance.
     */
    public static Intent createEditProfileIntent(Context context, HCProfile profile, boolean fromDialog) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("EXTRA_INPUT_PROFILE_ID", profile.get_id());
        intent.putExtra("EXTRA_EDIT_MODE", true);
        intent.putExtra("EXTRA_IS_FRM_DIALOG", fromDialog);
        return intent;
    }

    /**
     * Resets both values so the next onSaveInstanceState writes neither key.
     */
    public void clearSavedInput() {
        this.savedTitle = null;
        this.savedSelection = null;
    }

    public String getSavedSelection() {
        return this.savedSelection;
    }

    public String getSavedTitle() {
        return this.savedTitle;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogHelper.logDebug("ProfileActivity", "onCreate: %s", this);
        if (!isFinishing()) {
            Intent intent = this.getIntent();
            // The ID wins over the JSON when both extras are present; with neither, profile stays
            // null and the activity finishes below.
            if (intent.hasExtra("EXTRA_INPUT_PROFILE_ID")) {
                this.profile = SessionManager.requireCurrent().findProfile(intent.getStringExtra("EXTRA_INPUT_PROFILE_ID"));
            } else if (intent.hasExtra("EXTRA_INPUT_PROFILE_JSON")) {
                this.profile = new HCProfile(intent.getStringExtra("EXTRA_INPUT_PROFILE_JSON"));
            }
            if (this.profile == null) {
                LogHelper.logEncoded("ProfileActivity", "ProfileActivity started with no profile");
                this.finish();
            } else {
                // Restores the input saved by onSaveInstanceState; on a fresh start bundle is null
                // and both fields keep their initial values.
                if (bundle != null) {
                    this.savedTitle = bundle.getString("SAVED_INPUT_TITLE");
                    this.savedSelection = bundle.getString("SAVED_INPUT_SELECTION");
                }
                this.editMode = intent.getBooleanExtra("EXTRA_EDIT_MODE", false);
                boolean fromDialog = intent.getBooleanExtra("EXTRA_IS_FRM_DIALOG", false);
                // FLAG_SECURE keeps the window out of screenshots and screen recordings while the
                // session turns them off.
                if (SessionManager.getCurrent().isScreenshotDisabled()) {
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
                this.setContentView(R.layout.profile);
                int titleRes = R.string.title_profile;
                // Edit mode takes precedence over the own-profile check. A viewed profile that
                // belongs to the signed-in session gets the "you" title, and any other gets the
                // generic one.
                if (this.editMode) {
                    titleRes = R.string.title_edit_profile;
                } else {
                    if (this.profile != null && this.profile.isCurrentProfile(SessionManager.requireCurrent())) {
                        titleRes = R.string.title_you;
                    }
                }
                this.setupToolbar(titleRes, true);
                // This runs only on a fresh start, because after recreation the FragmentManager
                // restores the fragment itself and adding another would stack a duplicate in the
                // container. Analytics is likewise logged once per open, not once per rotation.
                if (bundle == null) {
                    FragmentManager fragmentManager = this.getSupportFragmentManager();
                    Fragment fragment;
                    if (this.editMode) {
                        fragment = ProfileEditFragment.newInstance(fromDialog);
                    } else {
                        fragment = ProfileViewFragment.newInstance();
                    }
                    // The fragment gets every intent extra as its arguments, so the profile ID or
                    // JSON, the token pair and the edit flags reach it under the same keys.
                    fragment.setArguments(intent.getExtras());
                    // Both fragment kinds use the tag "Edit_profile", and onOptionsItemSelected
                    // finds the edit form by this tag.
                    fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "Edit_profile").commit();
                    Analytics.logEvent(this.editMode ? "Edit_User_Profile" : "Opened_Profile");
                }
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only edit mode gets the save menu; in view mode the menu holds only what the superclass
        // adds.
        if (this.editMode) {
            getMenuInflater().inflate(R.menu.save_edit_profile, menu);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            // The cast expects the fragment added in onCreate to be a ProfileEditFragment, which
            // holds only in edit mode.
            ProfileEditFragment fragment = (ProfileEditFragment) getSupportFragmentManager().findFragmentByTag("Edit_profile");
            newName = fragment.cellPhoneInput.getText().toString();
            ServerApi.forUser(null).updateCellphone(getApplicationContext(), newName, new ApiRequestCallback() {
                // On failure the exception message is shown as a toast and the screen closes
                // without changing the cached profile.
                public void apiRequestFailed(Exception exc) {
                    fragment.cellPhoneInput.setEnabled(false);
                    Toast.makeText(getApplicationContext(), exc.getMessage(), Toast.LENGTH_SHORT).show();
                    ProfileActivity.this.finish();
                }

                public void apiRequestSucceeded(Object result) {
                    // The response may arrive after the activity is no longer active; nothing is
                    // shown or changed then.
                    if (ProfileActivity.this.isActive()) {
                        try {
                            JSONObject response = (JSONObject) result;
                            // Status "error" keeps the screen open and shows the server's message
                            // in a dialog, so the number can be corrected. "ok" stores the number
                            // in the current session's profile and closes. Any other status closes
                            // without storing it.
                            String status = response.getString("status");
                            if (status.equals("error")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);

                                String message = response.getString("message");
                                builder.setTitle("Update Failed");
                                builder.setMessage(message);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.create().show();
                            } else {
                                if (status.equals("ok")) {
                                    SessionManager.getCurrent().getProfile().setCellPhoneNumber(newName);
                                    fragment.cellPhoneInput.setEnabled(false);
                                    ProfileActivity.this.finish();
                                }
                                else
                                    ProfileActivity.this.finish();
                            }
                        } catch (Exception exc) {
                            // A missing status or message key, or a result that is not a
                            // JSONObject, ends up here and is only printed; the screen stays open.
                            exc.printStackTrace();
                        }
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null values are skipped; on restore getString returns null for the absent key, which matches
     * the unsaved state.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        String title = this.savedTitle;
        if (title != null) {
            bundle.putString("SAVED_INPUT_TITLE", title);
        }
        String selection = this.savedSelection;
        if (selection != null) {
            bundle.putString("SAVED_INPUT_SELECTION", selection);
        }
    }

    @Override
    public void onValueSubmitted(String title, String selection) {
        this.savedTitle = title;
        this.savedSelection = selection;
    }
}
