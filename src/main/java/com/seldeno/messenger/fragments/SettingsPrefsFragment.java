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

import androidx.core.content.a;
import androidx.fragment.app.Fragment;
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
import unnamed.ApiCallback2;
import unnamed.DataStore;
import unnamed.NotificationSounds;
import unnamed.ServerApi;

public class SettingsPrefsFragment extends androidx.preference.g {
    public static final String TAG = "SettingsPrefsFragment";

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

    private String coverageId;
    private String autoResponseMode;
    private String autoResponseMessage;

    private static final String SAVED_COVERAGE_PROFILE = "SAVED_COVERAGE_PROFILE";
    private static final String SAVED_AUTO_RESPONSE_MODE = "SAVED_AUTO_RESPONSE_MODE";
    private static final String SAVED_AUTO_RESPONSE_MESSAGE = "SAVED_AUTO_RESPONSE_MESSAGE";

    private final BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataStore dataStore = DataStore.getInstance();
            if (dataStore == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.seldeno.messenger.intent.action.USER_STATUS_UPDATED".equals(action)) {
                String profileId = intent.getStringExtra("profile_id");
                if (!dataStore.getProfileId().equals(profileId)) {
                    return; // not ours
                }
            } else if ("com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED".equals(action)) {
                String profileId = intent.getStringExtra("profile_id");
                if (!dataStore.getProfileId().equals(profileId)) {
                    return; // not ours
                }
            } else {
                if ("com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED".equals(action)
                        && accountsPreference != null) {
                    accountsPreference.refresh();
                }
                return;
            }
            refreshPreferences(context);
        }
    };

    public static SettingsPrefsFragment newInstance() {
        LogHelper.d(TAG, "newInstance");
        return new SettingsPrefsFragment();
    }

    @Override
    public void j1(View v, Bundle savedState) {
        super.j1(v, savedState);

        v.setBackgroundColor(a.d(M1(), R.color.background_color));

        refreshPreferences(M1());
    }

    @Override
    public void q2(Bundle savedInstanceState, String rootKey) {
        LogHelper.d(TAG, "onCreatePreferences: %s", this);

        i2(R.xml.preferences);

        DataStore dataStore = DataStore.getInstance();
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
            coverageId = savedInstanceState.getString(SAVED_COVERAGE_PROFILE);
            autoResponseMode = savedInstanceState.getString(SAVED_AUTO_RESPONSE_MODE);
            autoResponseMessage = savedInstanceState.getString(SAVED_AUTO_RESPONSE_MESSAGE);
        }

        // profile
        profilePreference = (ProfilePreference) h("inbox_menu_profile");
        if (profilePreference != null) {
            profilePreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    showProfilePhotoOptions();
                    return true;
                }
            });
        }

        // status
        statusPreference = (StatusPreference) h("inbox_menu_status");
        if (statusPreference != null) {
            statusPreference.A0(new Preference.d() {
                @Override
                public boolean a(Preference preference , Object newValue) {
                    saveStatusChanges();
                    return true;
                }
            });
        }

        // services
        servicePreference = (ServicePreference) h("inbox_menu_service");
        if (servicePreference != null) {
            servicePreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = ShiftsActivity.createIntent(N());
                    e2(intent);
                    Analytics.logEvent("Open_Services");
                    return true;
                }
            });

            if (!dataStore.hasServices()) {
                servicePreference.I0(false);
            } else {
                servicePreference.I0(true);
            }
        }

        Preference statusPreference = h("inbox_menu_schedule_status");
        if (statusPreference != null) {
            statusPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = ScheduleStatusActivity.createIntent(N());
                    e2(intent);
                    return true;
                }
            });
        }

        // coverage
        coverageCategory = (PreferenceCategory) h("settings_coverage_section");
        if (coverageCategory != null) {

            coverageCategory.I0(!profile.isAvailable());

            coveragePreference = h("inbox_menu_coverage");
            if (coveragePreference != null) {
                coveragePreference.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        Intent intent = CoverageActivity.createIntent(N(), false);
                        startActivityForResult(intent, 52);
                        return true;
                    }
                });
            }

            // auto response
            autoResponsePreference = h("inbox_menu_auto_response");
            if (autoResponsePreference != null) {
                autoResponsePreference.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        Intent intent = AutoResponseActivity.createIntent(N());
                        startActivityForResult(intent, 53);
                        return true;
                    }
                });
            }
        }

        // accounts
        accountsCategory = (PreferenceCategory) h("settings_accounts_section");
        if (accountsCategory != null) {

            accountsPreference = (AccountsPreference) h("inbox_menu_accounts");
            if (accountsPreference != null) {
                accountsCategory.X0(accountsPreference);
            }

            Preference manageAccountPreference = h("inbox_menu_manage_accounts");
            if (manageAccountPreference != null) {
                manageAccountPreference.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        Intent intent = ManageAccountsActivity.createIntent(N());
                        startActivityForResult(intent, 50);
                        return false;
                    }
                });
            }

            hideAccountsIfBasicUser();
        }

        //  groups
        final Preference manageGroupsPreference = h("inbox_menu_manage_groups");
        if (manageGroupsPreference != null) {
            manageGroupsPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = GroupsActivity.createIntent(N());
                    e2(intent);
                    Analytics.logEvent("Recipients_Groups_Clicked");
                    return true;
                }
            });

            hideGroupsIfBasicUser(manageGroupsPreference);
        }

        // sounds
        alertSoundPreference = h("inbox_menu_alert_sound");
        if (alertSoundPreference != null) {
            alertSoundPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = SoundsActivity.createIntent(N(), NotificationSounds.AlertType.NORMAL);
                    e2(intent);
                    Analytics.logEvent("Toggle_Normal_Alert_Sound");
                    return true;
                }
            });
        }

        urgentSoundPreference = h("inbox_menu_urgent_sound");
        if (urgentSoundPreference != null) {
            urgentSoundPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = SoundsActivity.createIntent(N(), NotificationSounds.AlertType.URGENT);
                    e2(intent);
                    Analytics.logEvent("Toggle_Urgent_Alert_Sound");
                    return true;
                }
            });
        }

        if (!dataStore.isPagerUser()) {
            // remove pager custom sound preferences from the group if is not a pager user
            PreferenceGroup soundsPreferenceGroup = (PreferenceGroup) h("settings_notification_section");
            Preference pagerSoundPreference = h("inbox_menu_pager_sound");
            if (soundsPreferenceGroup != null && pagerSoundPreference != null) {
                soundsPreferenceGroup.X0(pagerSoundPreference);
            }
        } else {
            pagerSoundPreference = h("inbox_menu_pager_sound");
            if (pagerSoundPreference != null) {
                pagerSoundPreference.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        Intent intent = SoundsActivity.createIntent(N(), NotificationSounds.AlertType.PAGER);
                        e2(intent);
                        Analytics.logEvent("Toggle_Pager_Alert_Sound");
                        return true;
                    }
                });
            }
        }

        PreferenceCategory inboxCategory = (PreferenceCategory) h("settings_inbox_section");
        if (inboxCategory != null) {
            final SwitchPreference prefSortUnread = (SwitchPreference) h("inbox_menu_sort_unread");
            if (prefSortUnread != null) {
                prefSortUnread.P0(dataStore.isSortUnread());
                prefSortUnread.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        boolean value = prefSortUnread.O0();
                        dataStore.setSortUnread(N(), value);
                        Analytics.logEvent(value ? "Enable_Inbox_Unread_Sort" : "Disable_Inbox_Unread_Sort");
                        return false;
                    }
                });
            }

            showArchivedPreference = (SwitchPreference) h("inbox_menu_show_archived");
            if (showArchivedPreference != null) {
                showArchivedPreference.P0(dataStore.isShowArchived());
                showArchivedPreference.B0(new Preference.e() {
                    @Override
                    public boolean a(Preference preference) {
                        boolean value = showArchivedPreference.O0();
                        dataStore.setShowArchived(value);

                        Analytics.logEvent("Toggle_Archived_Visible");
                        return true;
                    }
                });
            }
        }

        // security settings
        Preference securitySettingsPreference = h("inbox_menu_security_settings");
        if (securitySettingsPreference != null) {
            securitySettingsPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = SecuritySettingsActivity.createIntent(N());
                    e2(intent);
                    return true;
                }
            });
        }

        // send feedback
        Preference sendFeedbackPreference = h("inbox_menu_send_feedback");
        if (sendFeedbackPreference != null) {
            sendFeedbackPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    CoachMarkManager.sendFeedback(M1());
                    return true;
                }
            });
        }

        Preference inviteColleagueFeedbackPreference = h("inbox_menu_invite_colleague");
        if (inviteColleagueFeedbackPreference != null) {
            inviteColleagueFeedbackPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = InviteColleagueActivity.createIntent(N());
                    e2(intent);
                    return true;
                }
            });
        }

        // feedback
        Preference feedbackPreference = h("inbox_menu_feedback");
        if (feedbackPreference != null) {
            feedbackPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    CoachMarkManager.showFeedback(M1());
                    return true;
                }
            });
        }

        Preference resetHelpPreference = h("inbox_menu_reset_help");
        if (resetHelpPreference != null) {
            resetHelpPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    CoachMarkManager.getInstance().resetHelp(N());
                    return true;
                }
            });
        }

        Preference rateAppPreference = h("inbox_menu_rate");
        if (rateAppPreference != null) {
            rateAppPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    // open market details for our app
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + M1().getApplicationContext().getPackageName()));
                    if (intent.resolveActivity(M1().getPackageManager()) != null) {
                        e2(intent);
                    }
                    return true;
                }
            });
        }

        // info and credits
        Preference aboutPreference = h("inbox_menu_about");
        if (aboutPreference != null) {
            aboutPreference.E0(AppInfo.getVersionName(N()));
            aboutPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    Intent intent = AboutActivity.createIntent(N());
                    e2(intent);
                    return true;
                }
            });
        }

        // and finally logout
        Preference logoutPreference = h("inbox_menu_logout");
        if (logoutPreference != null) {
            logoutPreference.B0(new Preference.e() {
                @Override
                public boolean a(Preference preference) {

                    logout();

                    Analytics.logEvent("Logout_Clicked");
                    return true;
                }
            });
        }
    }

    // photo
    private void showProfilePhotoOptions() {
        DataStore dataStore = DataStore.getInstance();
        if (dataStore == null) {
            return;
        }

        HCProfile profile = dataStore.getProfile();

        final ImageView profileImage = profilePreference.getImageView();
        if (!profile.hasProfileImage() && profileImage != null) {
            PopupMenu popMenu = new PopupMenu(N(), profileImage);
            popMenu.inflate(R.menu.photo_picker_menu);

            if (!PhotoPickerActivity.hasCamera(M1())) {
                popMenu.getMenu().removeItem(R.id.menu_take_photo);
            }
            popMenu.getMenu().removeItem(R.id.menu_delete_photo);

            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.menu_pick_photo) {
                        Fragment f = SettingsPrefsFragment.this;
                        f.startActivityForResult(PhotoPickerActivity.createGalleryIntent(f.N()), 5000);
                        return false;
                    } else if (item.getItemId() == R.id.menu_take_photo) {
                        Fragment f = SettingsPrefsFragment.this;
                        f.startActivityForResult(PhotoPickerActivity.createCameraIntent(f.N()), 5000);
                        return false;
                    }
                    return false;
                }
            });
            popMenu.show();
        } else {
            Intent intent = ImageViewerActivity.createIntent(N(), profile);
            e2(intent);
        }
    }

    private BaseActivity getHostActivity() {
        return (BaseActivity) K1();
    }

    private void uploadProfilePicture(final Bitmap bitmap) {
        DataStore dataStore = DataStore.getInstance();
        if (dataStore == null) {
            return;
        }

        getHostActivity().showProgressDialog(R.string.progress_dialog_save_message);
        final WeakReference<BaseActivity> activityRef = new WeakReference<>(getHostActivity());
        ServerApi.getInstance().uploadProfileImage(M1(), dataStore.getProfile(), bitmap, new ApiCallback2() {
            @Override
            public void apiRequestFailed(Exception e) {
                if (activityRef.get() != null && ((BaseActivity)activityRef.get()).isActive()) {
                    ((BaseActivity)activityRef.get()).dismissProgressDialog();
                }
            }

            @Override
            public void apiRequestSucceeded(Object item) {
                if (activityRef.get() != null && ((BaseActivity)activityRef.get()).isActive()) {
                    ((BaseActivity)activityRef.get()).dismissProgressDialog();

                    profilePreference.refresh();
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
        DataStore dataStore = DataStore.getInstance();
        if (dataStore == null) {
            return;
        }

        String newStatus = statusPreference.getSelectedStatus();

        final HCProfile profile = dataStore.getProfile();
        // an empty coverage id clears the coverage
        String newCoverage = "";
        if (!TextUtils.isEmpty(coverageId) && (newStatus == null || !newStatus.equals("available"))) {
            newCoverage = coverageId;
        }
        String newAutoResponseMode = null;
        String newAutoResponseMessage = null;
        if (!TextUtils.equals(autoResponseMode, profile.getAutoResponseMode()) || !TextUtils.equals(autoResponseMessage, profile.getAutoResponseMessage())) {
            newAutoResponseMode = autoResponseMode;
            newAutoResponseMessage = autoResponseMessage;
        }

        if (newStatus != null && newStatus.equals(profile.getStatusType())) {
            newStatus = null;
        }
        if (newCoverage.equals(profile.getCoverageId())) {
            newCoverage = null;
        }

        if (newStatus != null || newCoverage != null || newAutoResponseMode != null || newAutoResponseMessage != null) {

            Analytics.logEvent("Status_Change");

            final WeakReference<BaseActivity> activityRef = new WeakReference<>(getHostActivity());
            ServerApi.getInstance().updateStatus(M1(), newStatus, newCoverage, newAutoResponseMode, newAutoResponseMessage, new ApiCallback2() {
                @Override
                public void apiRequestFailed(Exception e) {
                }

                @Override
                public void apiRequestSucceeded(Object item) {
                    if (activityRef.get() != null && ((BaseActivity) activityRef.get()).isActive()) {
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

        DataStore dataStore = DataStore.getInstance();
        if (dataStore != null && AccountManager.getInstance().hasAccounts()) {
            DataStoreService.scheduleForProfile(N(), dataStore, 0L);
        }

        SettingsPrefsFragment.LogoutDialogFragment dialog = SettingsPrefsFragment.LogoutDialogFragment.newInstance();
        dialog.t2(a0(), "dialog");
    }

    public static class LogoutDialogFragment extends androidx.fragment.app.c {
        static SettingsPrefsFragment.LogoutDialogFragment newInstance() {
            return new SettingsPrefsFragment.LogoutDialogFragment();
        }

        @Override
        public Dialog p2(Bundle savedInstanceState) {
            Context context = M1();

            androidx.appcompat.app.b.a builder = new androidx.appcompat.app.b.a(context);

            builder.t(R.string.settings_logout_alert_title)
                    .d(false)
                    .p(R.string.settings_logout_alert_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logoutConfirmed();
                        }
                    })
                    .k(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            return builder.a();
        }

        void logoutConfirmed() {
            DataStore dataStore = DataStore.getInstance();
            if (dataStore != null) {
                MainController.getInstance().logout(M1(), dataStore.getProfileId(), false, 0);
            }
        }
    }

    final void refreshPreferences(Context context) {
        DataStore dataStore = DataStore.getInstance();
        if (dataStore == null) {
            return;
        }

        HCProfile profile = dataStore.getProfile();
        profilePreference.refresh();
        statusPreference.refresh();
        servicePreference.refresh();

        if (!profile.isAvailable()) {
            coverageCategory.I0(true);

            if (coverageId != null && coverageId.length() == 0) {
                coverageId = profile.getCoverageId();
            }

            if (!TextUtils.isEmpty(coverageId)) {
                coveragePreference.G0(R.string.user_status_covering);
                HCProfile covProfile = dataStore.getProfileById(coverageId);
                if (covProfile != null) {
                    coveragePreference.E0(covProfile.getFullNameWithBasic());
                } else {
                    coveragePreference.D0(R.string.user_status_covering_unknown);
                }
            } else {
                coveragePreference.G0(R.string.settings_select_coverage);
                coveragePreference.E0(null);
            }
            if (profile.hasNoAutoResponse()) {
                autoResponsePreference.D0(R.string.user_status_auto_response_off);
            } else {
                autoResponsePreference.E0(profile.getAutoResponseMessage());
            }
        } else {
            coverageCategory.I0(false);
        }

        if (accountsPreference.getAdapter(context).getCount() > 0) {
            accountsCategory.P0(accountsPreference);
            accountsPreference.refresh();
            accountsPreference.setCallback(new AccountListener.Callback() {
                @Override
                public void onDeleteClicked(HCAccount account) {
                }

                @Override
                public void onAccountClicked(HCAccount account) {
                    // open accounts options menu
                    MainController.showAccountOptions(K1(), account);
                }
            });
        } else {
            accountsCategory.X0(accountsPreference);
        }

        // custom sound summaries are only shown below API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (alertSoundPreference != null) {

                alertSoundPreference.E0(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.NORMAL));
            }
            if (urgentSoundPreference != null) {

                urgentSoundPreference.E0(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.URGENT));
            }
            if (pagerSoundPreference != null) {

                pagerSoundPreference.E0(NotificationSounds.getSoundName(context, dataStore, NotificationSounds.AlertType.PAGER));
            }
        }

        if (showArchivedPreference != null) {
            showArchivedPreference.P0(dataStore.isShowArchived());
        }
    }

    @Override
    public void F0(int requestCode, int resultCode, Intent data) {
        super.F0(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 50:
                    // accounts changed
                    refreshPreferences(N());
                    break;
                case 51:
                    updateRolesDelayed(ServicesActivity.parseRoles(data));
                    break;
                case 52:
                    coverageId = (data != null ? CoverageActivity.getProfileId(data) : null);

                    refreshPreferences(N());
                    saveStatusChanges();
                    break;
                case 53:
                    if (data != null) {
                        String mode = AutoResponseActivity.getAutoResponseMode(data);
                        if (mode != null) {
                            autoResponseMode = mode;
                            autoResponseMessage = AutoResponseActivity.getAutoResponseMessage(data);
                            refreshPreferences(N());
                            saveStatusChanges();
                        }
                    }
                    break;
                case 5000:
                    Bitmap bitmap = PhotoPickerActivity.loadPickedPhoto(data);
                    if (bitmap != null) {
                        Analytics.logEvent("New_Profile_Picture");
                        uploadProfilePicture(bitmap);
                    } else {
                        Toast.makeText(N(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void a1() {
        super.a1();
        LogHelper.d(TAG, "onPause: %s", this);
        DataStoreBroadcastManager.getInstance().unregister(profileUpdateReceiver);
    }

    @Override
    public void f1() {
        super.f1();
        LogHelper.d(TAG, "onResume: %s", this);
        Analytics.logEvent("Opened_Menu");

        refreshPreferences(N());

        DataStoreBroadcastManager.getInstance().register(profileUpdateReceiver,
                "com.seldeno.messenger.intent.action.USER_STATUS_UPDATED",
                "com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED",
                "com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED");
    }

    @Override
    public void g1(Bundle savedInstanceState) {
        super.g1(savedInstanceState);

        savedInstanceState.putString(SAVED_COVERAGE_PROFILE, coverageId);
        savedInstanceState.putString(SAVED_AUTO_RESPONSE_MODE, autoResponseMode);
        savedInstanceState.putString(SAVED_AUTO_RESPONSE_MESSAGE, autoResponseMessage);
    }

    public boolean hideAccountsIfBasicUser() {
        DataStore dataStore = DataStore.getInstance();
        HCProfile profile = dataStore.getProfile();
        boolean isBasicUser = false;

        if (profile.isBasicUser()) {
            isBasicUser = true;
            accountsCategory.I0(false);
        }

        return isBasicUser;
    }

    public boolean hideGroupsIfBasicUser(Preference manageGroupsPreference) {
        HCProfile profile =  DataStore.getInstance().getProfile();
        boolean isBasicUser = false;

        if (profile.isBasicUser()) {
            isBasicUser = true;
            PreferenceCategory groupsCategory = (PreferenceCategory) h("settings_groups_section");
            if (groupsCategory != null) {
                groupsCategory.I0(false);
            }
        }
        return isBasicUser;
    }
}
