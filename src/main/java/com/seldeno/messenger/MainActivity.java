/*
 * Hosts the main screen: a ViewPager whose pages (patients, inbox, admin, account) are chosen per
 * current session, under a bottom bar of four fixed BarItemLayout slots. pageIds maps each pager
 * position to a BAR_ITEM_* id; setupBottomBar rebuilds it, and getPagePosition and findBarItem
 * translate ids to positions and slots. selectPage keeps the pager, the bar selection and the
 * session's stored main display in step. onResume registers a data-store broadcast receiver and
 * runs handlePendingNavigation, which consumes launch bundles and actions from ActionDispatcher;
 * onPause unregisters the receiver. onCreate also drives notification-policy access, DND status
 * reporting and Google Play flexible in-app update checks, with a weekly WorkManager reminder when
 * an update is canceled.
 */
package com.seldeno.messenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.seldeno.messenger.WM.NotifyWorker;
import com.seldeno.messenger.data.models.HCAppAction;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.fragments.AdminFragment;
import com.seldeno.messenger.fragments.BaseActivityFragment;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.fragments.PatientsFragment;
import com.seldeno.messenger.fragments.SettingsFragment;
import com.seldeno.messenger.services.ConnectivityMonitor;
import com.seldeno.messenger.services.ConnectivityService;
import com.seldeno.messenger.services.NotificationService;
import com.seldeno.messenger.ui.BarItemLayout;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.ui.DialogUtils;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.seldeno.messenger.util.PreferenceHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ActionDispatcher;
import unnamed.AccountManager;
import unnamed.ApiRequestCallback;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import unnamed.FragmentPagerBase;
import unnamed.ProfileDisplayUtil;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class MainActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Log tag passed to LogHelper for lifecycle and error messages.
     */
    private final static String TAG = "MainActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private final static String SAVED_SELECTED_PAGE = "SAVED_SELECTED_PAGE";
    private final static String SAVED_LAST_SHOWN_USER_ID = "SAVED_LAST_SHOWN_USER_ID";

    /**
     * Bar item ids are identifiers, not positions; a page's position is its index in pageIds,
     * found through getPagePosition.
     */
    public static final int BAR_ITEM_PATIENTS = 100;
    public static final int BAR_ITEM_INBOX = 101;
    private static final int BAR_ITEM_ACCOUNT = 103;
    private static final int BAR_ITEM_ADMIN = 105;

    public ViewPager viewPager;
    public MainPagerAdapter pagerAdapter;

    /**
     * The four slot views in layout order bar_item_0 to bar_item_3; index i is both the slot and
     * the pager position it selects, which findBarItem and onClick rely on.
     */
    private final ArrayList<BarItemLayout> barItems = new ArrayList<>();
    /**
     * Ordered ids of the pages present for the current session; its size is the pager's page count
     * and the number of visible bar slots.
     */
    private final ArrayList<Integer> pageIds = new ArrayList<>();

    private ViewGroup bottomBar;

    /**
     * Profile id of the user last handled by handleLaunchExtras; a different current profile id
     * triggers onUserChanged. Saved across recreation.
     */
    private String lastShownUserId;

    SharedPreferences preferences;
    private Context activityContext;
    /**
     * Set in onUserChanged to the session whose tabs were just built.
     */
    private SessionManager userSession;

    // GOOGLE PLAY INSTALL STUFF
    private AppUpdateManager appUpdateManager;
    /**
     * Kept so unregisterInstallListener can hand the same listener instance back to the
     * AppUpdateManager.
     */
    private InstallStateUpdatedListener installStateListener;
    /**
     * Thread requested by a launch bundle but not yet loaded in the session; the receiver opens it
     * once a MESSAGE_ADDED broadcast carries the same id.
     */
    private String pendingThreadId;
    /**
     * Static, so it outlives the activity instance; once set by openPolicyAccessSettings, every
     * onResume reports the current DND access status to the server.
     */
    private static boolean policyAccessRequested;
    /**
     * Static, so the Play Services dialog appears at most once per process even though
     * checkPlayServices runs on each resume.
     */
    private static boolean notificationsDisabledShown;

    /**
     * Registered in onResume and unregistered in onPause, so these updates reach the UI only while
     * the activity is resumed.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED".equals(action))
            {
                updateBadges();
            }
            else if ("com.seldeno.messenger.intent.action.RESET_COACH_MARKS".equals(action))
            {
                resetCoachMarks();
            }
            else if ("com.seldeno.messenger.intent.action.USER_STATUS_UPDATED".equals(action))
            {
                updateStatusItem();
            }
            else if ("com.seldeno.messenger.intent.action.MESSAGE_ADDED".equals(action))
            {
                final String threadId = intent.getStringExtra("thread_id");
                // Cleared before opening so a later MESSAGE_ADDED for the same thread does not
                // open it a second time.
                if (threadId != null && threadId.equals(pendingThreadId))
                {
                    pendingThreadId = null;
                    openThread(threadId);
                }
            }
        }
    };

    private void resetCoachMarks()
    {
    }
    /**
     * Shows a one-button dialog; a zero title or message resource id skips the dialog altogether.
     */
    private void showMessageDialog(int titleResId, int messageResId)
    {
        if (titleResId != 0 && messageResId != 0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(titleResId)
                    .setMessage(messageResId)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }
    /**
     * Null does nothing. A thread known to the current session switches to the inbox tab and
     * starts ThreadActivity over it; otherwise a not-found dialog is shown.
     */
    private void openThread(String threadId)
    {
        if (threadId != null)
        {
            final SessionManager session = SessionManager.getCurrent();
            if (session != null && session.getThread(threadId) != null)
            {
                selectPage(getPagePosition(BAR_ITEM_INBOX));
                startActivity(ThreadActivity.createIntent(this, threadId));
            }
            else
            {
                showMessageDialog(R.string.main_msg_not_found_title, R.string.main_msg_not_found_msg);
            }
        }
    }
    /**
     * Runs from onResume. Order matters: session data checks and notification registration first,
     * then the pending launch bundle (a thread id), then the pending action, then the
     * account-switch prompt. The handled flag records that a thread or action already took over
     * navigation, so the off-duty prompt, the bad-PIN warning and the badge and launch-extra
     * refresh are skipped for that resume.
     */
    private void handlePendingNavigation()
    {
        final SessionManager session = SessionManager.getCurrent();
        if (session == null)
        {
            return;
        }
        session.checkClientDataSets(this);
        startNotificationsIfNeeded();
        boolean handled = false;
        Bundle pendingLaunchBundle = ActionDispatcher.getInstance().getBundle();
        if (pendingLaunchBundle != null)
        {
            // Cleared before use so the bundle is consumed once even though onResume runs
            // repeatedly.
            ActionDispatcher.getInstance().setBundle(null);
            final String threadId = pendingLaunchBundle.getString("thread_id");
            if (!TextUtils.isEmpty(threadId))
            {
                handled = true;
                // A thread not yet in the session is remembered and a background load started; the
                // MESSAGE_ADDED receiver opens it when it arrives.
                if (session.getThread(threadId) != null)
                {
                    openThread(threadId);
                }
                else
                {
                    pendingThreadId = threadId;
                    MainController.getInstance().backgroundLoad(this, session);
                }
            }
            ActionDispatcher.getInstance().setBundle(null);
        }
        HCAppAction pendingAction = ActionDispatcher.getInstance().getAction();
        if (pendingAction != null)
        {

            if (!handled)
            {
                // True only for URL actions that target another account: with an email, when no
                // session exists for that email and master institution; without one, when an
                // institution id is given and differs from the current profile's. Example: a URL
                // action carrying the email of an account not signed in selects the account tab
                // and launches the action.
                boolean launchAction = pendingAction.getIsURLAction() && (!TextUtils.isEmpty(pendingAction.getUserEmail())
                        ? SessionManager.findByEmail(pendingAction.getUserEmail(), pendingAction.getMasterInstitutionID()) == null
                        : pendingAction.getInstitutionID() != null && !session.getProfile().getInstitutionID().equals(pendingAction.getInstitutionID()));
                if (launchAction)
                {
                    selectPage(getPagePosition(BAR_ITEM_ACCOUNT));
                    MainController.launchAction(this, pendingAction, 0);
                    handled = true;
                }
                else if (pendingAction.getActionType() == HCAppAction.ACTION_TYPE_OPEN)
                {
                    if (pendingAction.getDisplayType() == HCAppAction.DISPLAY_TYPE_INBOX)
                    {
                        selectPage(getPagePosition(BAR_ITEM_INBOX));
                    }
                }
                else if (pendingAction.getActionType() == HCAppAction.ACTION_TYPE_COMPOSE)
                {
                    selectPage(getPagePosition(BAR_ITEM_INBOX));
                    final String recipientEmail = pendingAction.getRecipientEmail();
                    if (!TextUtils.isEmpty(recipientEmail))
                    {
                        // The lookup callback holds the activity weakly and checks isActive, so a
                        // finished activity is neither kept alive nor used to start the new-thread
                        // screen.
                        final WeakReference<MainActivity> weakActivity = new WeakReference<>(this);
                        ServerApi.getInstance().lookupProfileByEmail(this, recipientEmail, new ApiRequestCallback()
                        {
                            @Override
                            public void apiRequestSucceeded(Object results)
                            {
                                if (weakActivity.get() != null && weakActivity.get().isActive())
                                {
                                    Intent intent = NewThreadActivity.createIntent(weakActivity.get());
                                    // A result that is not a profile still opens the new-thread
                                    // screen, just without a preset recipient.
                                    if (results instanceof HCProfile)
                                    {
                                        NewThreadActivity.putProfileExtra(intent, (HCProfile) results);
                                    }
                                    startActivity(intent);
                                }
                            }
                            @Override
                            public void apiRequestFailed(Exception e)
                            {
                                // Eat the exception
                            }
                        });
                    }
                    else
                    {
                        startActivity(NewThreadActivity.createIntent(this));
                    }
                    handled = true;
                }
            }
            ActionDispatcher.getInstance().setBundle(null);
        }
        final SeldeNoApplication app = getApp();
        // Account switching is a one-shot flag cleared here; the off-duty prompt appears only when
        // nothing else navigated and the newly current profile is off service.
        if (app.getAccountSwitching())
        {
            app.setAccountSwitching(false);
            if (!handled && session.getProfile().isOffService())
            {
                final OffDutyDialog offDutyDialog = OffDutyDialog.newInstance(this);
                offDutyDialog.show(getSupportFragmentManager(), "off-duty-prompt");
            }
        }
        if (!handled)
        {
            if (!app.isAppLocked() && !app.isAppLocked())
            {
                final HCProfile profile = session.getProfile();
                // After too many bad PIN attempts the server count is reset to zero and the user
                // is warned.
                if (profile.hasAppLock() && profile.getNumBadPins() >= HCProfile.MAX_APP_PIN_ATTEMPTS)
                {
                    ServerApi.getInstance().updateBadPinCount(this, 0, null);
                    // Give user the bad news.
                    DialogUtils.MessageDialogFragment.newInstance(getString(R.string
                            .security_bad_app_pin_warning_title), String.format(getString(R.string
                            .security_bad_app_pin_warning_message), 5))
                            .show(getSupportFragmentManager(), "bad-pin-warning");
                }
            }
            // Refreshes badges, status icon and any pending thread extras for the resumed screen.
            updateBadges();
            updateStatusItem();
            resetCoachMarks();
            handleLaunchExtras();
        }
    }
    /**
     * Sets the account slot's secondary icon by profile state, with busy taking priority over off
     * service and a third drawable otherwise, and describes the slot for accessibility with the
     * user's display name. A null session or missing account slot changes nothing.
     */
    private void updateStatusItem()
    {
        final SessionManager session = SessionManager.getCurrent();
        if (session == null)
        {
            return;
        }
        final BarItemLayout accountItem = findBarItem(BAR_ITEM_ACCOUNT);
        if (accountItem != null)
        {
            final HCProfile profile = session.getProfile();
            int res;
            if (profile.isBusy())
            {
                res = 2131231284;
            }
            else if (profile.isOffService())
            {
                res = 2131231285;
            }
            else
            {
                res = 2131231283;
            }
            accountItem.setBarItemSecondaryDrawable(res);

            final String statusDescription = getString(R.string.cd_bar_status, ProfileDisplayUtil.buildDisplayName(this, profile));
            accountItem.setContentDescription(statusDescription);
        }
    }
    /**
     * Prompts for a cell phone only when the session asks for it and the profile has no number.
     * With no earlier popup date it prompts at once; otherwise only when the popup date equals, or
     * is earlier than, the date thirty days ago. Example: a popup forty-five days ago makes
     * thirtyDaysAgo compare greater, so it prompts; one ten days ago does not.
     */
    private void checkCellPhonePrompt()
    {
        String cellphone = SessionManager.getCurrent().getProfile().getCellPhoneNumber();
        LocalDate thirtyDaysAgo = null;

        // java.time needs API 26; below that thirtyDaysAgo stays null and only the no-popup-date
        // case can prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            thirtyDaysAgo = LocalDate.now().minusDays(30);
        }

        if(SessionManager.getCurrent().shouldPromptAddCellPhone())
        {
            // The date tests compare strings, so they match only when formatUtcDate yields the
            // same ISO year-month-day form as LocalDate.toString, whose order is then date order.
            if( ( (SessionManager.getCurrent().getProfile().getPopUpDate() == null)
                            ? TextUtils.isEmpty(cellphone)

                            : ( (SessionManager.getCurrent().getProfile().getPopUpDate() != null && thirtyDaysAgo != null
                            && DateUtils.formatUtcDate(SessionManager.getCurrent().getProfile().getPopUpDate()).equals(thirtyDaysAgo.toString()) )
                            ? TextUtils.isEmpty(cellphone)

                            : ( (SessionManager.getCurrent().getProfile().getPopUpDate() != null && thirtyDaysAgo != null
                            && thirtyDaysAgo.toString().compareTo(DateUtils.formatUtcDate(SessionManager.getCurrent().getProfile().getPopUpDate())) >0) )
                            && TextUtils.isEmpty(cellphone)
                    )
            ) )
            {
                this.showCellPhonePrompt();
            }

        }
    }
    /**
     * Reports DND policy access as the string "true" or "false" under the dnd_status preference;
     * success and failure are both ignored.
     */
    private void setDndStatus(final String status) {

        ServerApi.getInstance().updatePreference(this, "dnd_status", status, new ApiRequestCallback()
        {
            @Override
            public void apiRequestSucceeded(Object result)
            {

            }

            @Override
            public void apiRequestFailed(Exception e)
            {

            }
        });
    }

    /**
     * Inbox badge shows the current session's unread count. Account badge sums unseen counts of
     * every other session whose profile id is among the authenticated user ids. Example: the
     * current session plus two signed-in sessions with 2 and 5 unseen gives 7. With no current
     * session every signed-in session counts.
     */
    private void updateBadges()
    {
        SessionManager session = SessionManager.getCurrent();
        if (session != null)
        {
            BarItemLayout item = findBarItem(BAR_ITEM_INBOX);
            if (item != null)
            {
                item.setBarItemBadge(session.getUnreadMessageCount());
            }
        }
        BarItemLayout item = findBarItem(BAR_ITEM_ACCOUNT);
        if (item != null)
        {
            int count = 0;
            List<String> userIds = ServerApi.getAuthUserIds();
            // Iterates a copy of the session collection.
            List<SessionManager> sessionList = new ArrayList<>(SessionManager.getAll());
            for (SessionManager s : sessionList)
            {
                if (s != session && userIds.contains(s.getProfileId()))
                {
                    count += s.getTotalUnseenCount();
                }
            }
            item.setBarItemBadge(count);
        }
    }
    /**
     * Logs exactly one of three analytics events each call: available, user-recoverable, or not
     * supported.
     */
    private void checkPlayServices()
    {
        String eventId = "playServicesAvailable";
        int playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (playServicesResultCode != ConnectionResult.SUCCESS)
        {
            if (!notificationsDisabledShown)
            {
                notificationsDisabledShown = true;
                showMessageDialog(R.string.main_notifications_disabled_title,
                        R.string.main_notifications_disabled_msg);
            }
            eventId = GoogleApiAvailability.getInstance().isUserResolvableError(playServicesResultCode) ? "playServicesNotAvailableUserRecoverable" : "playServicesNotSupported";
        }
        Analytics.logEvent(eventId);
    }
    /**
     * Asynchronous; the answer arrives in onAppUpdateStatus. Needs appUpdateManager, which
     * onCreate creates before any call.
     */
    private void checkForAppUpdate()
    {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> onAppUpdateStatus(appUpdateInfo));
    }
    /**
     * Detects a change of current user by profile id and rebuilds the tabs for it. The pending
     * thread is cleared only when a previous user existed, so the first user shown keeps it; then
     * any remaining pending thread is consumed and opened.
     */
    private void handleLaunchExtras() {
        AccountManager accountManager = AccountManager.getInstance();
        if(accountManager.hasAccounts())
        {
            SessionManager session = SessionManager.getCurrent();
            if (session != null)
            {
                if (!session.getProfileId().equals(lastShownUserId))
                {
                    onUserChanged();
                    if (lastShownUserId != null)
                        ActionDispatcher.getInstance().clearPendingThread(null);
                }
                lastShownUserId = session.getProfileId();
            }
        }

        String threadId = ActionDispatcher.getInstance().getPendingThread();
        if (!TextUtils.isEmpty(threadId))
        {
            ActionDispatcher.getInstance().clearPendingThread(null);
            openThread(threadId);
        }
    }
    private void clearPendingSelection()
    {
    }
    // Another user is current: rebuild the tabs for that user
    private void onUserChanged()
    {
        userSession = SessionManager.getCurrent();
        setupBottomBar();
        // Tells the pager its page count and positions changed after setupBottomBar rewrote
        // pageIds, then reselects the current position to resync the bar and stored main display.
        pagerAdapter.notifyDataSetChanged();
        selectPage(viewPager.getCurrentItem());
    }
    // A page was selected: the bottom bar shows with it (a page in a search or archive mode hides it again)
    private void syncPageState()
    {
        setBottomBarVisible(true);
    }
    /**
     * Bar taps clear any pending selection before switching pages.
     */
    private void onBarItemSelected(int position)
    {
        clearPendingSelection();
        selectPage(position);
    }

    /**
     * Returns null when the id has no page; otherwise the slot at that page's position, since slot
     * index and position coincide.
     */
    private BarItemLayout findBarItem(int id)
    {
        int position = getPagePosition(id);
        if (position != -1)
        {
            return barItems.get(position);
        }
        else
        {
            return null;
        }
    }
    /**
     * CLEAR_TOP brings an existing MainActivity forward and finishes activities above it; NEW_TASK
     * lets callers start it from a non-activity context.
     */
    public static Intent newIntent(Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    private int getPagePosition(int id)
    {
        return pageIds.indexOf(id);
    }
    private boolean hasPage(int id)
    {
        return getPagePosition(id) != -1;
    }
    /**
     * Builds pageIds in fixed order: patients if patient-centric, inbox always, admin if the
     * session has admin messages and either broadcasts are enabled or the institution is not
     * SSO-only, account always. That gives two to four pages. Example: no patients, admin present
     * gives inbox 0, admin 1, account 2, and slot 3 hidden. A null session leaves pageIds and
     * slots unchanged.
     */
    private void setupBottomBar()
    {
        final SessionManager session = SessionManager.getCurrent();
        if (session == null)
        {
            return;
        }
        pageIds.clear();
        if (session.isPatientCentricEnabled())
        {
            pageIds.add(MainActivity.BAR_ITEM_PATIENTS);
        }
        pageIds.add(MainActivity.BAR_ITEM_INBOX);
        if (session.hasAdminMessages())
        {
            try
            {
                boolean broadcastEnabled = session.getProfile().isBroadcastMessagesEnabled();
                boolean ssoEnabled = session.getAccount().getInstitution().isSsoOnly();
                if(broadcastEnabled || !ssoEnabled){
                    pageIds.add(MainActivity.BAR_ITEM_ADMIN);
                }
            }
            catch (Exception e)
            {
                // Any failure reading the profile or institution leaves the admin tab out; the
                // remaining tabs are still added.
                e.printStackTrace();
            }
        }
        pageIds.add(MainActivity.BAR_ITEM_ACCOUNT);
        // Patients
        BarItemLayout item = findBarItem(BAR_ITEM_PATIENTS);
        if (item != null)
        {
            item.setBarItemDrawable(R.drawable.bottom_bar_patients_selector);
            item.setBarItemLabel(this, R.string.menu_patients);
            item.setOnClickListener(this);
        }
        // Inbox
        item = findBarItem(BAR_ITEM_INBOX);
        if (item != null)
        {
            item.setBarItemDrawable(R.drawable.bottom_bar_inbox_selector);
            item.setBarItemLabel(this, R.string.menu_inbox);
            item.setOnClickListener(this);
        }
        // Admin
        item = findBarItem(BAR_ITEM_ADMIN);
        if (item != null)
        {
            item.setBarItemDrawable(R.drawable.bottom_bar_admin_selector);
            item.setBarItemLabel(this, R.string.menu_admin);
            item.setOnClickListener(this);
        }
        // Account
        item = findBarItem(BAR_ITEM_ACCOUNT);
        if (item != null)
        {
            item.setBarItemDrawable(R.drawable.bottom_bar_account_selector);
            item.setBarItemLabel(this, R.string.menu_account);
            item.setOnClickListener(this);
        }
        // Slots past the page count are hidden, so a tap can only reach an existing position.
        for (int i = 0; i < barItems.size(); ++i)
        {
            barItems.get(i).setVisibility(i < pageIds.size() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares the session's stored main display tag case-insensitively; false with no session or
     * no stored tag.
     */
    private boolean isPageSelected(String displayName)
    {
        String tag = null;
        SessionManager session = SessionManager.getCurrent();
        if (session != null)
        {
            tag = session.getMainDisplay();
        }
        return tag != null && tag.equalsIgnoreCase(displayName);
    }
    /**
     * DOWNLOADED completes the flexible update. INSTALLED clears the reminder flag, cancels the
     * tagged reminder work and drops this listener. CANCELED clears the flag and schedules a
     * reminder worker every seven days.
     */
    private void onInstallStateUpdated(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Download finished; complete the update.
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
            }

        }
        else if (state.installStatus() == InstallStatus.INSTALLED) {
            SharedPreferences.Editor editor_rem = preferences.edit();

            // With the flag false, onCreate no longer sets up update checks on later launches.
            editor_rem.putBoolean("NOTIFICATION_REMINDER",false);

            editor_rem.commit();

            WorkManager.getInstance().cancelAllWorkByTag("NOTIFICATION REMINDER");
            unregisterInstallListener();

            Toast.makeText(this,"Installed Successfully.",Toast.LENGTH_SHORT).show();
        }

        else if(state.installStatus() == InstallStatus.CANCELED){
            // Schedule a weekly update reminder
            SharedPreferences.Editor editor_rem = preferences.edit();

            editor_rem.putBoolean("NOTIFICATION_REMINDER",false);

            editor_rem.commit();
            PeriodicWorkRequest notification_work_request = new PeriodicWorkRequest.Builder(NotifyWorker.class, 7, TimeUnit.DAYS)
                    .addTag("NOTIFICATION REMINDER")
                    .build();
            WorkManager.getInstance().enqueue(notification_work_request);
        }
    }
    /**
     * An available update that allows the flexible type starts the Play update flow under request
     * code 123, which onActivityResult matches; an already downloaded update is completed; no
     * update does nothing.
     */
    private void onAppUpdateStatus(AppUpdateInfo appUpdateInfo)
    {

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        123);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        else if (appUpdateInfo.installStatus()
                == InstallStatus.DOWNLOADED) {
            if (appUpdateManager != null) {
                appUpdateManager.completeUpdate();
            }

        }
        else if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
        }
    }
    /**
     * Both buttons send the cell phone request for the current user and dismiss the dialog; a
     * server failure also shows its message as a toast. Yes additionally opens the profile editor
     * when a session exists.
     */
    private void showCellPhonePrompt()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cell_phone_no_dialog_title);
        builder.setMessage(R.string.cell_phone_no_dialog_message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    ServerApi.forUser(SessionManager.getCurrent().getProfileId()).sendCellphoneRequest(getApplicationContext(),new ApiRequestCallback() {

                        @Override
                        public void apiRequestSucceeded(Object result) {
                            dialog.dismiss();

                        }

                        @Override
                        public void apiRequestFailed(Exception e) {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    dialog.dismiss();
                    e.printStackTrace();
                }

                SessionManager session = SessionManager.getCurrent();

                if(session!= null){
                    Intent intent = ProfileActivity.createEditProfileIntent(getApplicationContext(),session.getProfile(),true);
                    startActivity(intent);
                }

                dialog.dismiss();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    ServerApi.forUser(SessionManager.getCurrent().getProfileId()).sendCellphoneRequest(getApplicationContext(),new ApiRequestCallback() {

                        @Override
                        public void apiRequestSucceeded(Object result) {
                            dialog.dismiss();

                        }

                        @Override
                        public void apiRequestFailed(Exception e) {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }
    /**
     * Schedules notification registration only when at least one session's profile id is among the
     * authenticated user ids.
     */
    private void startNotificationsIfNeeded()
    {
        boolean loggedIn = false;
        List<String> userIds = ServerApi.getAuthUserIds();
        List<SessionManager> sessionList = new ArrayList<>(SessionManager.getAll());
        for (SessionManager session : sessionList)
        {
            if (userIds.contains(session.getProfileId()))
            {
                loggedIn = true;
                break;
            }
        }
        if (loggedIn)
        {
            NotificationService.scheduleRegistration(this, null);
        }
    }
    /**
     * Safe to call before onCreate has created the manager; the null check skips it.
     */
    private void unregisterInstallListener() {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }


    }
    /**
     * Writing false stops onCreate from opening these settings automatically again. The intent is
     * kept out of history and recents, and policyAccessRequested makes later resumes report the
     * access status the user chose.
     */
    public void openPolicyAccessSettings()
    {
        SharedPreferences.Editor notify_pref = preferences.edit();
        notify_pref.putBoolean("NOTIFICATION_POLICY_ACCESS",false);
        notify_pref.commit();
        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent,104);
        policyAccessRequested = true;
    }
    /**
     * Positions of -1 or past the page count are ignored. Patients, inbox and admin positions
     * store a main-display tag in the session; the account position leaves the stored tag as it
     * was. Then the bar selection, the pager and the bar visibility are updated.
     */
    private void selectPage(int position)
    {
        if (position == -1 || position >= pageIds.size())
        {
            return;
        }
        SessionManager session = SessionManager.getCurrent();
        if (session != null)
        {
            String tag = null;
            if (position == getPagePosition(BAR_ITEM_PATIENTS))
            {
                tag = "patients";
            }
            else if (position == getPagePosition(BAR_ITEM_INBOX))
            {
                tag = "inbox";
            }
            else if (position == getPagePosition(BAR_ITEM_ADMIN))
            {
                tag = "admin";
            }
            if (tag != null)
            {
                session.setMainDisplay(tag);
            }
        }
        for (int i = 0; i < barItems.size(); ++i)
        {
            barItems.get(i).setBarItemSelected(position == i);
        }
        viewPager.setCurrentItem(position);
        syncPageState();
    }
    /**
     * Checks once now, then registers the stored listener so download and install progress reaches
     * onInstallStateUpdated.
     */
    public void setupUpdateChecks(){
        checkForAppUpdate();
        installStateListener = this::onInstallStateUpdated;
        appUpdateManager.registerListener(installStateListener);
    }
    public void resetSelection()
    {
        clearPendingSelection();
    }
    /**
     * Returns null when the pager or adapter is not set up, the activity is inactive, or the page
     * is not a BaseActivityFragment; the RuntimeException getFragmentAt throws for an unknown
     * position is logged and also yields null.
     */
    public BaseActivityFragment getCurrentFragment(){

        BaseActivityFragment result = null;
        if (viewPager != null && pagerAdapter != null && isActive())
        {
            try
            {
                Fragment fragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (fragment instanceof BaseActivityFragment)
                {
                    result = (BaseActivityFragment) fragment;
                }
            }
            catch (RuntimeException e)
            {
                LogHelper.logError(TAG, "getCurrentFragment", e);
            }
        }
        return result;
    }
    /**
     * Handles only the update flow's request code 123: cancel just shows a toast, any other
     * failure shows a toast and checks again, which can restart the flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (resultCode != RESULT_OK) {

                // If the update fails, request to start the update again.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Update Canceled!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Update Failed!", Toast.LENGTH_LONG).show();
                    checkForAppUpdate();
                }
            }
            else{
                Toast.makeText(this, "Update Started", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Falls back to default back handling when there is no current fragment, the activity is
     * blocking, or the fragment reports active; otherwise the press is consumed.
     */
    @Override
    public void onBackPressed()
    {
        BaseActivityFragment fragment = getCurrentFragment();
        if (fragment == null || isBlocking() || fragment.isActive())
        {
            super.onBackPressed();
        }
    }

    /**
     * Maps each slot view to its fixed position 0 to 3; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v)
    {
        int position;
        switch (v.getId())
        {
        case R.id.bar_item_0:
            position = 0;
            break;
        case R.id.bar_item_1:
            position = 1;
            break;
        case R.id.bar_item_2:
            position = 2;
            break;
        case R.id.bar_item_3:
            position = 3;
            break;
        default:
            return;
        }
        onBarItemSelected(position);
    }

    /**
     * Order matters: barItems is filled before setupBottomBar because findBarItem indexes it,
     * setupBottomBar runs before the adapter because getCount reads pageIds, preferences load
     * before openPolicyAccessSettings writes them, and appUpdateManager exists before
     * setupUpdateChecks uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        // Stops setup when the activity is already finishing after the base class ran.
        if (isFinishing())
        {
            return;
        }
        // Hides non-system overlay windows over this screen on Android 12 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setHideOverlayWindows(true);
        }

        SessionManager sm = SessionManager.getCurrent();
        // FLAG_SECURE keeps window content out of screenshots and non-secure displays.
        if (sm.isScreenshotDisabled()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.main_layout);
        activityContext = this;
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        bottomBar = (ViewGroup) findViewById(R.id.main_bottom_bar);

        barItems.clear();
        barItems.add((BarItemLayout) findViewById(R.id.bar_item_0));
        barItems.add((BarItemLayout) findViewById(R.id.bar_item_1));
        barItems.add((BarItemLayout) findViewById(R.id.bar_item_2));
        barItems.add((BarItemLayout) findViewById(R.id.bar_item_3));

        setupBottomBar();

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        updateBadges();
        updateStatusItem();
        checkCellPhonePrompt();
        // Inbox is the default page only when the session's stored display tag is inbox; otherwise
        // position 0.
        int defaultPos = 0;
        if (hasPage(BAR_ITEM_INBOX) && isPageSelected("inbox"))
        {
            defaultPos = getPagePosition(BAR_ITEM_INBOX);
        }
        // A saved page position takes priority over the default after recreation.
        int position = savedInstanceState != null ? savedInstanceState.getInt(SAVED_SELECTED_PAGE, defaultPos) : defaultPos;
        selectPage(position);

        if (savedInstanceState != null)
        {
            // Restoring the last user id keeps handleLaunchExtras from treating recreation as a
            // user change.
            lastShownUserId = savedInstanceState.getString(SAVED_LAST_SHOWN_USER_ID);
        }

        ConnectivityMonitor.schedulePoll(this);
        preferences = PreferenceHelper.getPreferences(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SessionManager session = SessionManager.getCurrent();

        // Without policy access, settings open automatically until the preference is cleared;
        // after that, a DND override whose popup time is not yet updated asks the server first and
        // shows the override dialog on success.
        if(!notificationManager.isNotificationPolicyAccessGranted() && preferences.getBoolean("NOTIFICATION_POLICY_ACCESS",true)){
            openPolicyAccessSettings();
        }
        else if(session.isDndOverride() && !session.getProfile().isDndPopupTimeUpdated() && !notificationManager.isNotificationPolicyAccessGranted()){
            ServerApi.getInstance().requestDndOverride(activityContext, new ApiRequestCallback() {
                @Override
                public void apiRequestSucceeded(Object results) {
                    DndOverrideDialog.newInstance(activityContext).show(getSupportFragmentManager(), "dnd-override-dialog");
                }

                @Override
                public void apiRequestFailed(Exception error) {

                }
            });
        }
        // Reports the current access status on every create, whichever branch ran.
        setDndStatus(notificationManager.isNotificationPolicyAccessGranted() ? "true" : "false");


        // GOOGLE PLAY APP REMINDER FLOW
        appUpdateManager = AppUpdateManagerFactory.create(MainActivity.this);
        // The reminder flag defaults to true, so update checks run until an install or cancel
        // clears it.
        if(preferences.getBoolean("NOTIFICATION_REMINDER",true)){
            setupUpdateChecks();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);
        // Pairs with the registration in onResume.
        DataStoreBroadcastManager.getInstance().unregisterReceiver(broadcastReceiver);
    }
    @Override
    protected void onDestroy()
    {
        // Drops the install listener before the activity is destroyed.
        unregisterInstallListener();
        super.onDestroy();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        // Each resume restarts the connectivity service, rechecks Play Services and re-registers
        // the receiver before consuming pending navigation.
        ConnectivityService.startService(this);
        checkPlayServices();

        DataStoreBroadcastManager.getInstance().registerReceiver(broadcastReceiver,
                "com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED",
                "com.seldeno.messenger.intent.action.RESET_COACH_MARKS",
                "com.seldeno.messenger.intent.action.USER_STATUS_UPDATED",
                "com.seldeno.messenger.intent.action.MESSAGE_ADDED");

       handlePendingNavigation();

        // Picks up a change the user made in policy access settings while away from this screen.
        if (policyAccessRequested) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            setDndStatus(notificationManager.isNotificationPolicyAccessGranted() ? "true" : "false");
        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (viewPager != null)
        {
            // The current pager position is saved only once the pager exists.
            outState.putInt(SAVED_SELECTED_PAGE, viewPager.getCurrentItem());
        }
        outState.putString(SAVED_LAST_SHOWN_USER_ID, lastShownUserId);
    }
    /**
     * Maps pager positions to fragments through pageIds. getItem creates a new fragment for a
     * position; getFragmentAt finds the existing instance of that position's class; both throw for
     * a position with no page.
     */
    private class MainPagerAdapter extends FragmentPagerBase
    {
        MainPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }
        @Override
        public Fragment getItem(int position)
        {
            if (position == getPagePosition(MainActivity.BAR_ITEM_PATIENTS))
            {
                return PatientsFragment.newInstance();
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_INBOX))
            {
                return InboxFragment.newInstance();
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_ACCOUNT))
            {
                return SettingsFragment.newInstance();
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_ADMIN))
            {
                return AdminFragment.newInstance();
            }
            else
            {
                throw new RuntimeException("Invalid pager position");
            }
        }
        /**
         * Used by getCurrentFragment to reach the page already shown rather than creating one.
         */
        public Fragment getFragmentAt(int position)
        {
            Class<? extends Fragment> clazz;
            if (position == getPagePosition(MainActivity.BAR_ITEM_PATIENTS))
            {
                clazz = PatientsFragment.class;
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_INBOX))
            {
                clazz = InboxFragment.class;
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_ACCOUNT))
            {
                clazz = SettingsFragment.class;
            }
            else if (position == getPagePosition(MainActivity.BAR_ITEM_ADMIN))
            {
                clazz = AdminFragment.class;
            }
            else
            {
                throw new RuntimeException("Invalid pager position");
            }
            return getFragmentByClass(clazz);
        }
        @Override
        public int getCount()
        {
            // Follows pageIds, so notifyDataSetChanged must follow any change to it.
            return pageIds.size();
        }

    }
    /**
     * Off-duty prompt; confirming switches to the account tab so the user can change status.
     */
    public static class OffDutyDialog extends ConfirmDialogFragment
    {

        static OffDutyDialog newInstance(Context context)
        {
            final OffDutyDialog dialog = new OffDutyDialog();
            dialog.setTitle(context.getString(R.string.main_off_duty_prompt_title));
            dialog.setMessage(context.getString(R.string.main_off_duty_prompt_msg));
            dialog.setPositiveText(context.getString(R.string.yes));
            dialog.setNegativeText(context.getString(R.string.no));
            return dialog;
        }
        @Override
        public void customizeDialog(AlertDialog d)
        {
            super.customizeDialog(d);
            setPositiveListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Assumes the dialog is hosted by MainActivity, as handlePendingNavigation
                    // shows it.
                    final MainActivity activity = (MainActivity) getActivity();
                    if (activity.isActive())
                    {
                        activity.selectPage(activity.getPagePosition(BAR_ITEM_ACCOUNT));
                    }
                }
            });
        }
    }
    /**
     * DND override prompt; confirming opens notification policy access settings.
     */
    public static class DndOverrideDialog extends ConfirmDialogFragment
    {

        static DndOverrideDialog newInstance(Context context)
        {
            final DndOverrideDialog dialog = new DndOverrideDialog();
            dialog.setTitle(context.getString(R.string.alert_title_dnd_override));
            dialog.setMessage(context.getString(R.string.alert_desc_dnd_override));
            dialog.setPositiveText(context.getString(R.string.alert_positive_btn_dnd_override));
            dialog.setNegativeText(context.getString(R.string.alert_negative_btn_dnd_override));
            return dialog;
        }
        @Override
        public void customizeDialog(AlertDialog d)
        {
            super.customizeDialog(d);
            setPositiveListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final MainActivity activity = (MainActivity) getActivity();
                    if (activity.isActive())
                    {
                        activity.openPolicyAccessSettings();
                    }
                }
            });

        }
    }
    /**
     * GONE rather than INVISIBLE, so the pager can use the bar's space while it is hidden.
     */
    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
