/*
 * Builds the app's settings screen from a preferences XML resource and wires each entry either to
 * another activity or to a change in the current session. The fields coverageId, autoResponseMode
 * and autoResponseMessage hold pending status edits: onCreatePreferences seeds them from the
 * profile or the saved state, activity results overwrite them, and saveStatusChanges compares them
 * with the profile to decide what to send to the server. refreshPreferences copies profile and
 * session values back into the widgets, and it is called from view creation, onResume, the
 * broadcast receiver, activity results and server callbacks. The receiver is registered in
 * onResume and removed in onPause, so broadcasts only refresh the screen while it is in the
 * foreground.
 */
package com.seldeno.messenger.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.seldeno.messenger.AboutActivity;
import com.seldeno.messenger.AutoResponseActivity;
import com.seldeno.messenger.BaseActivity;
import com.seldeno.messenger.CoverageActivity;
import com.seldeno.messenger.GroupsActivity;
import com.seldeno.messenger.ImageViewerActivity;
import com.seldeno.messenger.InviteColleagueActivity;
import com.seldeno.messenger.ManageAccountsActivity;
import com.seldeno.messenger.PhotoPickerActivity;
import com.seldeno.messenger.ScheduleStatusActivity;
import com.seldeno.messenger.SecuritySettingsActivity;
import com.seldeno.messenger.ServicesActivity;
import com.seldeno.messenger.ShiftsActivity;
import com.seldeno.messenger.SoundsActivity;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.services.DataStoreService;
import com.seldeno.messenger.ui.AccountsPreference;
import com.seldeno.messenger.ui.ProfilePreference;
import com.seldeno.messenger.ui.ServicePreference;
import com.seldeno.messenger.ui.StatusPreference;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AccountListener;
import unnamed.AccountManager;
import unnamed.ApiRequestCallback;
import unnamed.NotificationSounds;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * Settings screen fragment; each listener it attaches reads SessionManager.getCurrent() and does
 * nothing, or skips setup, when no session exists.
 */
public class SettingsPrefsFragment extends androidx.preference.PreferenceFragmentCompat {
    /**
     * Log tag used by the lifecycle debug messages below.
     */
    public static final String TAG = "SettingsPrefsFragment";

    /**
     * Preferences looked up once in onCreatePreferences and kept so refreshPreferences can update
     * titles, summaries, visibility and checked state later; each stays null if its key is missing
     * from the XML or no session existed at creation.
     */
    private PreferenceCategory coverageCategory;
    private Preference coveragePreference;
    private Preference autoResponsePreference;
    public PreferenceCategory accountsCategory;
    private AccountsPreference accountsPreference;
    private Preference alertSoundPreference;
    private Preference urgentSoundPreference;
    private Preference pagerSoundPreference;
    private SwitchPreference showArchivedPreference;

    private ProfilePreference profilePreference;
    private StatusPreference statusPreference;
    private ServicePreference servicePreference;

    /**
     * Pending status edits, which may not yet be saved; they survive a restore through the three
     * bundle keys below.
     */
    private String coverageId;
    private String autoResponseMode;
    private String autoResponseMessage;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreatePreferences when
     * savedInstanceState is non-null.
     */
    private static final String SAVED_COVERAGE_PROFILE = "SAVED_COVERAGE_PROFILE";
    private static final String SAVED_AUTO_RESPONSE_MODE = "SAVED_AUTO_RESPONSE_MODE";
    private static final String SAVED_AUTO_RESPONSE_MESSAGE = "SAVED_AUTO_RESPONSE_MESSAGE";

    /**
     * Refreshes the screen on session broadcasts; status and profile updates count only when their
     * profile_id extra matches the logged-in profile, and counter updates only refresh the
     * accounts row.
     */
    private final BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SessionManager dataStore = SessionManager.getCurrent();
            if (dataStore == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.seldeno.messenger.intent.action.USER_STATUS_UPDATED".equals(action)) {
                String profileId = intent.getStringExtra("profile_id");
                // A missing profile_id extra gives null, which never equals the session's id, so
                // such a broadcast is ignored.
                if (!dataStore.getProfileId().equals(profileId)) {
                    return; // not ours
                }
            } else if ("com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED".equals(action)) {
                String profileId = intent.getStringExtra("profile_id");
                if (!dataStore.getProfileId().equals(profileId)) {
                    return; // not ours
                }
            } else {
                // Any other action, including the counters update, returns here without the full
                // refresh below.
                if ("com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED".equals(action)
                        && accountsPreference != null) {
                    accountsPreference.refreshPreference();
                }
                return;
            }
            // Reached only for a status or profile update about the current user.
            refreshPreferences(context);
        }
    };

    /**
     * Factory with no arguments; all of the fragment's state comes from the session or the saved
     * bundle.
     */
    public static SettingsPrefsFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new SettingsPrefsFragment();
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);

        // Paints the list background with the app colour so the screen does not show through.
        v.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.background_color));

        // Fills in the widgets as soon as the view exists, before onResume refreshes them again.
        refreshPreferences(requireContext());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        LogHelper.logDebug(TAG, "onCreatePreferences: %s", this);

        // Inflates the whole preference tree first; every findPreference call below depends on
        // these keys.
        addPreferencesFromResource(R.xml.preferences);

        SessionManager dataStore = SessionManager.getCurrent();
        // With no session the method stops before any listener is attached or any field below is
        // set, so those preferences stay inert.
        if (dataStore == null) {
            return;
        }

        HCProfile profile = dataStore.getProfile();

        // start from the profile, or from the values edited before a restore
        if (savedInstanceState == null) {
            coverageId = profile.getCoverageId();
            autoResponseMode = profile.getAutoResponseMode();
            autoResponseMessage = profile.getAutoResponseMessage();
        } else {
            // A key missing from the bundle yields null, which later code treats like an empty
            // value.
            coverageId = savedInstanceState.getString(SAVED_COVERAGE_PROFILE);
            autoResponseMode = savedInstanceState.getString(SAVED_AUTO_RESPONSE_MODE);
            autoResponseMessage = savedInstanceState.getString(SAVED_AUTO_RESPONSE_MESSAGE);
        }

        // profile
        profilePreference = (ProfilePreference) findPreference("inbox_menu_profile");
        // A key absent from the XML makes findPreference return null, so each block is guarded.
        if (profilePreference != null) {
            profilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showProfilePhotoOptions();
                    return true;
                }
            });
        }

        // status
        statusPreference = (StatusPreference) findPreference("inbox_menu_status");
        if (statusPreference != null) {
            // Saves as soon as a new status is picked; returning true lets the preference accept
            // the change.
            statusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference , Object newValue) {
                    saveStatusChanges();
                    return true;
                }
            });
        }

        // services
        servicePreference = (ServicePreference) findPreference("inbox_menu_service");
        if (servicePreference != null) {
            servicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = ShiftsActivity.createIntent(getContext());
                    startActivity(intent);
                    Analytics.logEvent("Open_Services");
                    return true;
                }
            });

            // The services row is visible only when the session has roles enabled.
            if (!dataStore.isRoleEnabled()) {
                servicePreference.setVisible(false);
            } else {
                servicePreference.setVisible(true);
            }
        }

        Preference scheduleStatusPreference = findPreference("inbox_menu_schedule_status");
        if (scheduleStatusPreference != null) {
            scheduleStatusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = ScheduleStatusActivity.createIntent(getContext());
                    startActivity(intent);
                    return true;
                }
            });
        }

        // coverage
        coverageCategory = (PreferenceCategory) findPreference("settings_coverage_section");
        if (coverageCategory != null) {

            // Coverage and auto response matter only when the user is not available, so the whole
            // section is hidden otherwise; refreshPreferences applies the same rule again later.
            coverageCategory.setVisible(!profile.isAvailable());

            coveragePreference = findPreference("inbox_menu_coverage");
            if (coveragePreference != null) {
                coveragePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = CoverageActivity.createIntent(getContext(), false);
                        // Request code 52 returns the chosen covering profile to onActivityResult.
                        startActivityForResult(intent, 52);
                        return true;
                    }
                });
            }

            // auto response
            autoResponsePreference = findPreference("inbox_menu_auto_response");
            if (autoResponsePreference != null) {
                autoResponsePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = AutoResponseActivity.createIntent(getContext());
                        // Request code 53 returns the auto-response mode and message to
                        // onActivityResult.
                        startActivityForResult(intent, 53);
                        return true;
                    }
                });
            }
        }

        // accounts
        accountsCategory = (PreferenceCategory) findPreference("settings_accounts_section");
        if (accountsCategory != null) {

            accountsPreference = (AccountsPreference) findPreference("inbox_menu_accounts");
            if (accountsPreference != null) {
                // The accounts row starts detached; refreshPreferences adds it back only when the
                // accounts adapter has entries, using the reference held in the field.
                accountsCategory.removePreference(accountsPreference);
            }

            Preference manageAccountPreference = findPreference("inbox_menu_manage_accounts");
            if (manageAccountPreference != null) {
                manageAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = ManageAccountsActivity.createIntent(getContext());
                        startActivityForResult(intent, 50);
                        // Returning false means the click is not reported as handled, so the
                        // preference's default click handling still runs after the activity is
                        // launched.
                        return false;
                    }
                });
            }

            // Runs only when the accounts section exists, because hideAccountsIfBasicUser uses
            // accountsCategory without a null check.
            hideAccountsIfBasicUser();
        }

        //  groups
        final Preference manageGroupsPreference = findPreference("inbox_menu_manage_groups");
        if (manageGroupsPreference != null) {
            manageGroupsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = GroupsActivity.createIntent(getContext());
                    startActivity(intent);
                    Analytics.logEvent("Recipients_Groups_Clicked");
                    return true;
                }
            });

            // Basic users get the groups section hidden.
            hideGroupsIfBasicUser(manageGroupsPreference);
        }

        // sounds
        alertSoundPreference = findPreference("inbox_menu_alert_sound");
        if (alertSoundPreference != null) {
            alertSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = SoundsActivity.createIntent(getContext(), NotificationSounds.AlertType.NORMAL);
                    startActivity(intent);
                    Analytics.logEvent("Toggle_Normal_Alert_Sound");
                    return true;
                }
            });
        }

        urgentSoundPreference = findPreference("inbox_menu_urgent_sound");
        if (urgentSoundPreference != null) {
            urgentSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = SoundsActivity.createIntent(getContext(), NotificationSounds.AlertType.URGENT);
                    startActivity(intent);
                    Analytics.logEvent("Toggle_Urgent_Alert_Sound");
                    return true;
                }
            });
        }

        // Pager users get a third sound entry; for everyone else it is removed from the
        // notification section.
        if (!dataStore.isPagerIntegration()) {
            // remove pager custom sound preferences from the group if is not a pager user
            PreferenceGroup soundsPreferenceGroup = (PreferenceGroup) findPreference("settings_notification_section");
            // This local shadows the field, so the field stays null for non-pager users and
            // refreshPreferences skips the pager summary.
            Preference pagerSoundPreference = findPreference("inbox_menu_pager_sound");
            if (soundsPreferenceGroup != null && pagerSoundPreference != null) {
                soundsPreferenceGroup.removePreference(pagerSoundPreference);
            }
        } else {
            pagerSoundPreference = findPreference("inbox_menu_pager_sound");
            if (pagerSoundPreference != null) {
                pagerSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = SoundsActivity.createIntent(getContext(), NotificationSounds.AlertType.PAGER);
                        startActivity(intent);
                        Analytics.logEvent("Toggle_Pager_Alert_Sound");
                        return true;
                    }
                });
            }
        }

        PreferenceCategory inboxCategory = (PreferenceCategory) findPreference("settings_inbox_section");
        if (inboxCategory != null) {
            final SwitchPreference prefSortUnread = (SwitchPreference) findPreference("inbox_menu_sort_unread");
            if (prefSortUnread != null) {
                // Shows the stored sort order on first display.
                prefSortUnread.setChecked(dataStore.isInboxSortUnreadFirst());
                prefSortUnread.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The switch has already toggled by the time its click listener runs, so
                        // isChecked returns the new value.
                        boolean value = prefSortUnread.isChecked();
                        dataStore.setInboxSort(getContext(), value);
                        Analytics.logEvent(value ? "Enable_Inbox_Unread_Sort" : "Disable_Inbox_Unread_Sort");
                        return false;
                    }
                });
            }

            showArchivedPreference = (SwitchPreference) findPreference("inbox_menu_show_archived");
            if (showArchivedPreference != null) {
                // Initial state comes from the session; refreshPreferences syncs it again on each
                // refresh.
                showArchivedPreference.setChecked(dataStore.isShowArchivedThreads());
                showArchivedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean value = showArchivedPreference.isChecked();
                        dataStore.setShowArchivedThreads(value);

                        Analytics.logEvent("Toggle_Archived_Visible");
                        return true;
                    }
                });
            }
        }

        // security settings
        Preference securitySettingsPreference = findPreference("inbox_menu_security_settings");
        if (securitySettingsPreference != null) {
            securitySettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = SecuritySettingsActivity.createIntent(getContext());
                    startActivity(intent);
                    return true;
                }
            });
        }

        // send feedback
        Preference sendFeedbackPreference = findPreference("inbox_menu_send_feedback");
        if (sendFeedbackPreference != null) {
            sendFeedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CoachMarkManager.sendFeedback(requireContext());
                    return true;
                }
            });
        }

        Preference inviteColleaguePreference = findPreference("inbox_menu_invite_colleague");
        if (inviteColleaguePreference != null) {
            inviteColleaguePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = InviteColleagueActivity.createIntent(getContext());
                    startActivity(intent);
                    return true;
                }
            });
        }

        // feedback
        Preference feedbackPreference = findPreference("inbox_menu_feedback");
        if (feedbackPreference != null) {
            feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CoachMarkManager.showFeedback(requireContext());
                    return true;
                }
            });
        }

        Preference resetHelpPreference = findPreference("inbox_menu_reset_help");
        if (resetHelpPreference != null) {
            resetHelpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CoachMarkManager.getInstance().resetHelp(getContext());
                    return true;
                }
            });
        }

        Preference rateAppPreference = findPreference("inbox_menu_rate");
        if (rateAppPreference != null) {
            rateAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // open market details for our app
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getApplicationContext().getPackageName()));
                    // The check keeps the app from crashing with ActivityNotFoundException when no
                    // app on the device handles the market scheme.
                    if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }

        // info and credits
        Preference aboutPreference = findPreference("inbox_menu_about");
        if (aboutPreference != null) {
            // Shows the app version under the about entry.
            aboutPreference.setSummary(AppInfo.getVersionName(getContext()));
            aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = AboutActivity.createIntent(getContext());
                    startActivity(intent);
                    return true;
                }
            });
        }

        // and finally logout
        Preference logoutPreference = findPreference("inbox_menu_logout");
        if (logoutPreference != null) {
            logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // logout only shows the confirmation dialog; the switch away from the user
                    // happens when it is confirmed.
                    logout();

                    Analytics.logEvent("Logout_Clicked");
                    return true;
                }
            });
        }
    }

    // photo
    private void showProfilePhotoOptions() {
        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore == null) {
            return;
        }

        HCProfile profile = dataStore.getProfile();

        // The popup is anchored to this view, so without it the viewer branch is taken even when
        // there is no photo.
        final ImageView profileImage = profilePreference.getProfileImageView();
        if (!profile.hasProfileImage() && profileImage != null) {
            PopupMenu popMenu = new PopupMenu(getContext(), profileImage);
            popMenu.inflate(R.menu.photo_picker_menu);

            // Take photo is removed on devices without a camera, and delete is always removed here
            // because there is no photo to delete.
            if (!PhotoPickerActivity.hasCamera(requireContext())) {
                popMenu.getMenu().removeItem(R.id.menu_take_photo);
            }
            popMenu.getMenu().removeItem(R.id.menu_delete_photo);

            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_pick_photo) {
                        // Gallery and camera both use request code 5000, so onActivityResult
                        // handles them the same way.
                        startActivityForResult(PhotoPickerActivity.createGalleryIntent(getContext()), 5000);
                        return false;
                    } else if (item.getItemId() == R.id.menu_take_photo) {
                        startActivityForResult(PhotoPickerActivity.createCameraIntent(getContext()), 5000);
                        return false;
                    }
                    return false;
                }
            });
            popMenu.show();
        } else {
            Intent intent = ImageViewerActivity.createIntent(getContext(), profile);
            startActivity(intent);
        }
    }

    /**
     * Requires the host to be a BaseActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private BaseActivity getHostActivity() {
        return (BaseActivity) requireActivity();
    }

    /**
     * Uploads the picked bitmap while showing a progress dialog on the host activity.
     */
    private void uploadProfilePicture(final Bitmap bitmap) {
        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore == null) {
            return;
        }

        getHostActivity().showProgress(R.string.progress_dialog_save_message);
        // The callback holds only a weak reference, so a pending request does not keep a finished
        // activity in memory; it touches the UI only while the activity is still active.
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(getHostActivity());
        ServerApi.getInstance().setProfileImage(requireContext(), dataStore.getProfile(), bitmap, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                if (activityRef.get() != null && activityRef.get().isActive()) {
                    activityRef.get().hideProgress();
                }
            }

            @Override
            public void apiRequestSucceeded(Object item) {
                if (activityRef.get() != null && activityRef.get().isActive()) {
                    activityRef.get().hideProgress();

                    // Refreshes only the profile row, so the new image appears without a full
                    // refresh.
                    profilePreference.refreshPreference();
                }
            }
        });
    }

    // services
    private void updateRolesDelayed(ArrayList<HCRole> roles) {
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(getHostActivity());
        new Handler().postDelayed(new DeferredRequest(this, activityRef, roles), 500L);
    }

    // status info
    private void saveStatusChanges() {
        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore == null) {
            return;
        }

        String newStatus = statusPreference.getStatus();

        final HCProfile profile = dataStore.getProfile();
        // an empty coverage id clears the coverage
        String newCoverage = "";
        // Coverage is kept only when one is chosen and the new status is not "available". For
        // example, coverageId "p7" with status "busy" gives "p7", while the same coverageId with
        // status "available" gives "", which clears it.
        if (!TextUtils.isEmpty(coverageId) && (newStatus == null || !newStatus.equals("available"))) {
            newCoverage = coverageId;
        }
        String newAutoResponseMode = null;
        String newAutoResponseMessage = null;
        // Mode and message are sent together whenever either differs from the profile, so the
        // server always gets a consistent pair.
        if (!TextUtils.equals(autoResponseMode, profile.getAutoResponseMode()) || !TextUtils.equals(autoResponseMessage, profile.getAutoResponseMessage())) {
            newAutoResponseMode = autoResponseMode;
            newAutoResponseMessage = autoResponseMessage;
        }

        // An unchanged status becomes null so it is not sent.
        if (newStatus != null && newStatus.equals(profile.getStatusType())) {
            newStatus = null;
        }
        // If the profile already has this coverage, nothing is sent for it. For example, ""
        // against a stored "" becomes null, but "" against a stored null stays "" and is sent.
        if (newCoverage.equals(profile.getCoverageId())) {
            newCoverage = null;
        }

        // When nothing changed, no request is made and the pending fields keep their values.
        if (newStatus != null || newCoverage != null || newAutoResponseMode != null || newAutoResponseMessage != null) {

            Analytics.logEvent("Status_Change");

            final WeakReference<BaseActivity> activityRef = new WeakReference<>(getHostActivity());
            ServerApi.getInstance().updateStatus(requireContext(), newStatus, newCoverage, newAutoResponseMode, newAutoResponseMessage, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    // not saved (the request shows why): show the saved state again
                    apiRequestSucceeded(null);
                }

                @Override
                public void apiRequestSucceeded(Object item) {
                    // On success the pending fields are reset from the profile object captured
                    // before the request, and the screen is redrawn from it; both steps run only
                    // while the host activity is still active.
                    if (activityRef.get() != null && activityRef.get().isActive()) {
                        // for next state
                        coverageId = profile.getCoverageId();
                        autoResponseMode = profile.getAutoResponseMode();
                        autoResponseMessage = profile.getAutoResponseMessage();

                        refreshPreferences(activityRef.get());
                    }
                }
            });
        }
    }

    // logout
    private void logout() {

        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore != null && AccountManager.getInstance().hasAccounts()) {
            DataStoreService.scheduleForProfile(getContext(), dataStore, 0L);
        }

        SettingsPrefsFragment.LogoutDialogFragment dialog = SettingsPrefsFragment.LogoutDialogFragment.newInstance();
        // The parent fragment manager owns the dialog, so it is shown on the same manager as this
        // fragment.
        dialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Confirmation dialog for logout; it is a static nested class, so it holds no reference to the
     * settings fragment and reads the session itself.
     */
    public static class LogoutDialogFragment extends androidx.fragment.app.DialogFragment {
        static SettingsPrefsFragment.LogoutDialogFragment newInstance() {
            return new SettingsPrefsFragment.LogoutDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = requireContext();

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

            // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons
            // close it.
            builder.setTitle(R.string.settings_logout_alert_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.settings_logout_alert_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logoutConfirmed();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            return builder.create();
        }

        /**
         * Reads the session again at confirm time and asks MainController to switch away from the
         * current profile id; with no session it does nothing.
         */
        void logoutConfirmed() {
            SessionManager dataStore = SessionManager.getCurrent();
            if (dataStore != null) {
                MainController.getInstance().switchUser(requireContext(), dataStore.getProfileId(), false, 0);
            }
        }
    }

    /**
     * Redraws every dynamic row from the session, profile and pending fields; it uses
     * profilePreference, statusPreference, servicePreference, coverageCategory,
     * coveragePreference, autoResponsePreference, accountsPreference and accountsCategory without
     * null checks, so those must have been found in onCreatePreferences.
     */
    final void refreshPreferences(Context context) {
        SessionManager dataStore = SessionManager.getCurrent();
        if (dataStore == null) {
            return;
        }

        HCProfile profile = dataStore.getProfile();
        profilePreference.refreshPreference();
        statusPreference.refreshPreference();
        servicePreference.refreshPreference();

        if (!profile.isAvailable()) {
            coverageCategory.setVisible(true);

            // An empty coverageId is replaced with the profile's, so a cleared choice shows the
            // saved coverage again; null is left as null and shows the select-coverage title.
            if (coverageId != null && coverageId.length() == 0) {
                coverageId = profile.getCoverageId();
            }

            if (!TextUtils.isEmpty(coverageId)) {
                coveragePreference.setTitle(R.string.user_status_covering);
                // The summary shows the covering person's name when that profile is known locally,
                // otherwise a generic unknown label.
                HCProfile covProfile = dataStore.findProfile(coverageId);
                if (covProfile != null) {
                    coveragePreference.setSummary(covProfile.getFullNameWithBasic());
                } else {
                    coveragePreference.setSummary(R.string.user_status_covering_unknown);
                }
            } else {
                coveragePreference.setTitle(R.string.settings_select_coverage);
                coveragePreference.setSummary(null);
            }
            // The auto-response summary comes from the saved profile, not from the pending
            // autoResponseMessage.
            if (profile.hasNoAutoResponse()) {
                autoResponsePreference.setSummary(R.string.user_status_auto_response_off);
            } else {
                autoResponsePreference.setSummary(profile.getAutoResponseMessage());
            }
        } else {
            coverageCategory.setVisible(false);
        }

        // The accounts row is attached only while the adapter has at least one account, and it is
        // re-added and its listener reset on every refresh.
        if (accountsPreference.getAccountsAdapter(context).getCount() > 0) {
            accountsCategory.addPreference(accountsPreference);
            accountsPreference.refreshPreference();
            accountsPreference.setAccountsSelectionListener(new AccountListener.SelectionListener() {
                @Override
                public void onDeleteClicked(HCAccount account) {
                }

                @Override
                public void onAccountClicked(HCAccount account) {
                    // open accounts options menu
                    MainController.switchAccount(requireActivity(), account);
                }
            });
        } else {
            accountsCategory.removePreference(accountsPreference);
        }

        // custom sound summaries are only shown below API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (alertSoundPreference != null) {

                alertSoundPreference.setSummary(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.NORMAL));
            }
            if (urgentSoundPreference != null) {

                urgentSoundPreference.setSummary(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.URGENT));
            }
            if (pagerSoundPreference != null) {

                pagerSoundPreference.setSummary(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.PAGER));
            }
        }

        // Brings the switch back in line with the session in case it changed elsewhere.
        if (showArchivedPreference != null) {
            showArchivedPreference.setChecked(dataStore.isShowArchivedThreads());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 50:
                    // accounts changed
                    refreshPreferences(getContext());
                    break;
                case 51:
                    // Result code 51 carries roles that are parsed from the result and applied
                    // after a delay.
                    updateRolesDelayed(ServicesActivity.parseRoles(data));
                    break;
                case 52:
                    // A result without data clears the choice. null makes saveStatusChanges send
                    // "" so the server clears the coverage, unless the profile's coverage id is
                    // already "".
                    coverageId = (data != null ? CoverageActivity.getProfileId(data) : null);

                    // Refresh runs first so the new choice is on screen before the save, and again
                    // when the save callback returns.
                    refreshPreferences(getContext());
                    saveStatusChanges();
                    break;
                case 53:
                    if (data != null) {
                        String mode = AutoResponseActivity.getAutoResponseMode(data);
                        // A result without a mode leaves the pending auto-response values
                        // unchanged and sends nothing.
                        if (mode != null) {
                            autoResponseMode = mode;
                            autoResponseMessage = AutoResponseActivity.getAutoResponseMessage(data);
                            refreshPreferences(getContext());
                            saveStatusChanges();
                        }
                    }
                    break;
                case 5000:
                    // Gallery and camera results both arrive here; a bitmap that cannot be loaded
                    // shows a short error toast instead of uploading.
                    Bitmap bitmap = PhotoPickerActivity.loadPickedPhoto(data);
                    if (bitmap != null) {
                        Analytics.logEvent("New_Profile_Picture");
                        uploadProfilePicture(bitmap);
                    } else {
                        Toast.makeText(getContext(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);
        // Unregistering here pairs with the registration in onResume, so broadcasts only arrive
        // while the fragment is resumed.
        DataStoreBroadcastManager.getInstance().unregisterReceiver(profileUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        Analytics.logEvent("Opened_Menu");

        // Refreshes before registering, so changes made while paused, for example in the sounds
        // screens, are shown when returning.
        refreshPreferences(getContext());

        DataStoreBroadcastManager.getInstance().registerReceiver(profileUpdateReceiver,
                "com.seldeno.messenger.intent.action.USER_STATUS_UPDATED",
                "com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED",
                "com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the pending edits, which may not be saved yet, so a recreated fragment shows them
        // instead of the profile's values.
        savedInstanceState.putString(SAVED_COVERAGE_PROFILE, coverageId);
        savedInstanceState.putString(SAVED_AUTO_RESPONSE_MODE, autoResponseMode);
        savedInstanceState.putString(SAVED_AUTO_RESPONSE_MESSAGE, autoResponseMessage);
    }

    /**
     * Hides the whole accounts section for basic users and returns whether it did; it needs a
     * current session and a non-null accountsCategory.
     */
    public boolean hideAccountsIfBasicUser() {
        SessionManager dataStore = SessionManager.getCurrent();
        HCProfile profile = dataStore.getProfile();
        boolean isBasicUser = false;

        if (profile.isBasicUser()) {
            isBasicUser = true;
            accountsCategory.setVisible(false);
        }

        return isBasicUser;
    }

    /**
     * Hides the groups section category for basic users and returns whether the user is basic; it
     * needs a current session.
     */
    public boolean hideGroupsIfBasicUser(Preference manageGroupsPreference) {
        HCProfile profile =  SessionManager.getCurrent().getProfile();
        boolean isBasicUser = false;

        if (profile.isBasicUser()) {
            isBasicUser = true;
            PreferenceCategory groupsCategory = (PreferenceCategory) findPreference("settings_groups_section");
            if (groupsCategory != null) {
                groupsCategory.setVisible(false);
            }
        }
        return isBasicUser;
    }
}
