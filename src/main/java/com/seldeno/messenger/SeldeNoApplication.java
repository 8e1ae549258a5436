/*
 * Process-wide coordinator that initializes services and notification channels at launch, tracks
 * the foreground activity, and decides after each start or return to the foreground which sign-in,
 * lock, verification or main screen to show. Launch and foreground events feed validateIfReady,
 * which runs only once institutions are loaded, a start intent has arrived and the process is
 * resumed. From there control goes through refreshAndValidate (fetching missing institution data),
 * continueToValidation (refreshing every saved session), handleLoginResponse and switchToUser to
 * checkSecurity. checkSecurity ends either on a BootRootActivity screen or in routeAfterAuth,
 * which hands off to handleNotificationRoute to open the main screen and any thread named by a
 * notification. Shared boolean flags such as validating, refreshingInstitutions,
 * accountSwitchRequested and pendingRelaunch carry state between these asynchronous callbacks and
 * are reset at fixed points.
 */
package com.seldeno.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCAppAction;
import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.services.ConnectivityMonitor;
import com.seldeno.messenger.services.DataStoreService;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.DataStoreCache;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.seldeno.messenger.util.NetworkUtils;
import com.seldeno.messenger.util.PasscodeTimer;
import com.seldeno.messenger.util.RingtoneUtils;
import com.seldeno.messenger.util.ResourceNames;
import com.seldeno.messenger.util.ThemeUtils;
import com.seldeno.messenger.util.UserSettings;
import com.amsconnectapp.messenger.R;
import com.radaee.pdf.Global;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionDispatcher;
import unnamed.AccountManager;
import unnamed.ApiCallback;
import unnamed.ApiException;
import unnamed.ApiRequestCallback;
import unnamed.AppStartup;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * Registered with ProcessLifecycleOwner for process-wide foreground and background events and with
 * itself for per-activity callbacks, so both kinds of event update the same flags.
 */
public class SeldeNoApplication extends Application implements androidx.lifecycle.DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
	private static final String TAG = "SeldeNoApplication";

	private static final String NORMAL_CHANNEL_ID = "com.seldeno.messenger.normal";
	private static final String DEFAULT_CHANNEL_ID = "com.seldeno.messenger.default";
	private static final String EXTRA_CHANNEL_ID = "com.seldeno.messenger.extra";
	private static final String URGENT_CHANNEL_ID = "com.seldeno.messenger.urgent";
	private static final String PAGER_CHANNEL_ID = "com.seldeno.messenger.pager";
	private static final String MONITOR_CHANNEL_ID = "com.seldeno.messenger.monitor";

	/**
	 * Static and weak, so static callers can reach the foreground screen without the field keeping
	 * a finished activity from being garbage collected; null when the foreground activity is not a
	 * BaseActivity.
	 */
	private static WeakReference<BaseActivity> currentActivityRef;

	private boolean resumed;
	/**
	 * Starts true so the first time all readiness conditions hold, validateIfReady runs a check;
	 * set again on each process resume and on each later intent that carries a bundle.
	 */
	private boolean validationPending = true;

	/**
	 * Set only after the cache cleanup and institution refresh begun in onCreate have both
	 * finished; validation waits for it.
	 */
	private boolean institutionsLoaded;
	/**
	 * True while continueToValidation waits for session refresh responses; onLoginSucceeded defers
	 * to that run while it is set.
	 */
	private boolean validating;
	private boolean appStarted;
	/**
	 * Set by onLoginSucceeded and consumed (read, then cleared) by checkSecurity, so only the
	 * security check right after an explicit sign-in takes the biometric offer path.
	 */
	private boolean accountSwitchRequested;
	private boolean accountSwitching;
	/**
	 * Relaunch request kept from checkSecurity until routeAfterAuth reads and clears it;
	 * restartBootRoot also passes it to the unlock screen.
	 */
	private boolean pendingRelaunch;
	private boolean refreshingInstitutions;
	/**
	 * Number of refreshSession calls still awaiting a response; the response that brings it to
	 * zero is the one allowed to update the UI.
	 */
	private int pendingAccountCount;

	@Override public void onCreate() {
		super.onCreate();
		LogHelper.logDebug(TAG, "onCreate: %s", this);
		// Process-level onResume, onPause and onStop arrive through this observer; per-activity
		// events arrive through the callbacks registered next.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		registerActivityLifecycleCallbacks(this);

		AppStartup.getInstance().init(this);
		Analytics.init(this);
		HCAttachment.initAttachmentMetrics(this);
		DataStoreBroadcastManager.initialize(this);
		ServerApi.initialize(this);
		createNotificationChannels();
		AccountManager.getInstance().init(this);

		// These license fields are assigned before Global.Init is called; a false result from Init
		// is only logged and any Throwable it throws is caught, so launch continues without a
		// licensed PDF library.
		Global.mLicenseType = 0;
		Global.mCompany = getString(R.string.pdf_company_name);
		Global.mEmail = getString(R.string.pdf_company_email);
		Global.mKey = getString(R.string.pdf_key);

		try {
			if (!Global.Init(this))
				LogHelper.logDebug(TAG, "pdf library not licensed");
		}
		catch (Throwable ex) {
			LogHelper.logError(TAG, "pdf library error", ex);
		}

		Global.debug_mode = false;
		// Chained callbacks: obsolete cache entries are removed, then institutions are refreshed,
		// and only then is institutionsLoaded set and validation attempted.
		DataStoreCache.removeObsolete(this, new Runnable() {
			@Override public void run() {
				HCInstitution.refreshInstitutions(SeldeNoApplication.this, new Runnable() {
					@Override public void run() {
						institutionsLoaded = true;
						validateIfReady();
					}
				});
			}
		});
	}

	/**
	 * Channels exist only from API 26, so on older releases this does nothing. When a sound file
	 * cannot be resolved the channel is created without a custom sound, and only the default
	 * channel reports that as an analytics event.
	 */
	private void createNotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				RingtoneUtils.copyNotificationSounds(this);

				AudioAttributes attr = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();

				// The default and extra channels share the alert sound resolved below; the extra
				// channel differs only in its low importance.
				NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
					getString(R.string.settings_alert_sound_title), NotificationManager.IMPORTANCE_DEFAULT);

				Uri soundUri = ResourceNames.getRawUri(this, "seldeno_alert.wav");
				if (soundUri != null)
					channel.setSound(soundUri, attr);
				else
					Analytics.logEvent("Notification_Sound_Error");

				channel.enableVibration(true);
				channel.enableLights(true);
				manager.createNotificationChannel(channel);

				channel = new NotificationChannel(EXTRA_CHANNEL_ID,
					getString(R.string.settings_extra_sound_title), NotificationManager.IMPORTANCE_LOW);

				if (soundUri != null)
					channel.setSound(soundUri, attr);

				channel.enableVibration(true);
				channel.enableLights(true);
				manager.createNotificationChannel(channel);

				channel = new NotificationChannel(URGENT_CHANNEL_ID,
					getString(R.string.settings_urgent_sound_title), NotificationManager.IMPORTANCE_DEFAULT);

				// soundUri is reassigned, so a missing urgent sound leaves this channel without a
				// custom sound even when the alert sound was found.
				soundUri = ResourceNames.getRawUri(this, "urgent_pager.m4a");

				if (soundUri != null)
					channel.setSound(soundUri, attr);

				channel.enableVibration(true);
				channel.enableLights(true);
				manager.createNotificationChannel(channel);

				channel = new NotificationChannel(PAGER_CHANNEL_ID,
					getString(R.string.settings_pager_sound_title), NotificationManager.IMPORTANCE_DEFAULT);

				soundUri = ResourceNames.getRawUri(this, "pager_classic.wav");

				if (soundUri != null)
					channel.setSound(soundUri, attr);

				// Pattern alternates off and on durations in milliseconds: wait 0 ms, then vibrate
				// once for 2000 ms.
				channel.setVibrationPattern(new long[] { 0, 2000 });
				channel.enableLights(true);
				manager.createNotificationChannel(channel);

				channel = new NotificationChannel(MONITOR_CHANNEL_ID,
					getString(R.string.notification_channel_monitor), NotificationManager.IMPORTANCE_DEFAULT);

				// Created with no custom sound, vibration or lights settings.
				manager.createNotificationChannel(channel);

				// Removes the channel under NORMAL_CHANNEL_ID, which this method never creates.
				manager.deleteNotificationChannel(NORMAL_CHANNEL_ID);
			}
		}
	}

	// onResume
	@Override public void onResume(androidx.lifecycle.LifecycleOwner owner) {
		// Runs when the whole process comes to the foreground, not for each activity: scheduled
		// background data work is cancelled, a fresh validation is requested, fast refresh resumes
		// and all posted notifications are cleared.
		LogHelper.logDebug(TAG, "onResume");
		resumed = true;
		DataStoreService.cancelScheduled(getApplicationContext());
		// Forces a new check on each return to the foreground; validateIfReady still returns early
		// until institutions are loaded and a start intent has been handled.
		validationPending = true;
		validateIfReady();
		MainController.getInstance().startFastRefresh(this);
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// Exceptions from cancelAll are printed and ignored so the resume callback does not
			// throw.
			try {
				manager.cancelAll();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override public void onStop(androidx.lifecycle.LifecycleOwner owner) {
		LogHelper.logDebug(TAG, "onStop");
		// Cleared here as well as in onPause so validateIfReady stays inactive while the process
		// is in the background.
		resumed = false;
	}

	// onPause
	@Override public void onPause(androidx.lifecycle.LifecycleOwner owner) {
		LogHelper.logDebug(TAG, "onPause");
		resumed = false;
		// Background data work is scheduled 1000 ms after leaving the foreground and cancelled
		// again by onResume.
		DataStoreService.schedule(getApplicationContext(), 1000L);
		MainController.getInstance().stopRefresh();
		PasscodeTimer timer = PasscodeTimer.INSTANCE;
		// A pause time is recorded only while the passcode has not yet expired, so leaving an
		// already locked app records no new pause.
		if (!timer.isExpired())
			timer.recordPause(this);
	}

	public boolean getResumed() {
		return resumed;
	}

	public boolean getAccountSwitching() {
		return accountSwitching;
	}

	public void setAccountSwitching(boolean value) {
		accountSwitching = value;
	}

	/**
	 * Stores the bundle, then decides whether it warrants a check. The first call after a start,
	 * or after restartApp or a new BootStartActivity reset appStarted, starts refresh and
	 * validates even with a null bundle; later calls validate again only when a bundle arrives,
	 * and a null bundle returns without checking.
	 */
	public void handleNewIntent(Bundle bundle) {
		ActionDispatcher.getInstance().storeBundle(bundle);

		if (!appStarted) {
			appStarted = true;
			MainController.getInstance().startFastRefresh(this);
		}
		else if (bundle == null) {
			return;
		}
		else {
			validationPending = true;
		}

		validateIfReady();
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		LogHelper.logDebug(TAG, "onActivityCreated: %s", activity);
		// a start screen starts the app anew (handleNewIntent), as after restartApp
		if (activity instanceof BootStartActivity) {
			appStarted = false;
			validationPending = true;
		}
	}

	@Override public void onActivityStarted(Activity activity) {
		LogHelper.logDebug(TAG, "onActivityStarted: %s", activity);
	}

	@Override public void onActivityResumed(Activity activity) {
		LogHelper.logDebug(TAG, "onActivityResumed: %s", activity);
		// Only BaseActivity instances are tracked; resuming any other activity clears the
		// reference, so getCurrentActivity then returns null.
		if (activity instanceof BaseActivity)
			currentActivityRef = new WeakReference<>((BaseActivity)activity);
		else
			currentActivityRef = null;
	}

	@Override public void onActivityPaused(Activity activity) {
		LogHelper.logDebug(TAG, "onActivityPaused: %s", activity);
		// Clears only when the paused activity is the tracked one: when switching from A to B, B
		// is resumed before A stops, and A's stop must not clear B.
		clearCurrentActivityIfMatches(activity);
	}

	@Override public void onActivityStopped(Activity activity) {
		LogHelper.logDebug(TAG, "onActivityStopped: %s", activity);
		clearCurrentActivityIfMatches(activity);
	}

	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		LogHelper.logDebug(TAG, "onActivitySaveInstanceState: %s", activity);
	}

	@Override public void onActivityDestroyed(Activity activity) {
		LogHelper.logDebug(TAG, "onActivityDestroyed: %s", activity);
		clearCurrentActivityIfMatches(activity);
	}

	/**
	 * Null when nothing is tracked or the activity has been collected; callers then have no screen
	 * to update or finish.
	 */
	public static BaseActivity getCurrentActivity() {
		return currentActivityRef != null ? currentActivityRef.get() : null;
	}

	public static void applyNightMode(Context context, int mode) {
		ThemeUtils.applyTheme(context, mode);
	}

	// The server's count of unread items, shown on the launcher icon
	public static void updateBadgeCount(Context context, int count) {
		ThemeUtils.setBadgeCount(context, count);
	}

	private void clearCurrentActivityIfMatches(Activity activity) {
		BaseActivity current = getCurrentActivity();
		if (current != null && current.equals(activity))
			currentActivityRef = null;
	}

	/**
	 * Gate for every validation run: requires institutionsLoaded, appStarted and resumed, then
	 * consumes validationPending.
	 */
	private void validateIfReady() {
		if (!institutionsLoaded || !appStarted || !getResumed()) {
			LogHelper.logDebug(TAG, "Not ready to validate...");
			return;
		}

		if (!validationPending)
			return;

		LogHelper.logDebug(TAG, "start validation");
		// The flag is cleared before the busy check, so a request arriving while validating or
		// refreshingInstitutions is set does not start a second run.
		validationPending = false;

		if (!validating && !refreshingInstitutions) {
			refreshAndValidate();
			return;
		}
	}

	/**
	 * Without authentication the boot root opens; an existing current session goes straight to the
	 * security check; otherwise every saved user ID is refreshed before any screen is chosen.
	 */
	private void continueToValidation(final HCAccount account) {
		LogHelper.logDebug(TAG, "continueSwitchStateToValidation");

		if (!ServerApi.isAuthenticated()) {
			LogHelper.logDebug(TAG, "no unexpired login cookie found");
			launchBootRootWithAction(account, ActionDispatcher.getInstance().getAction());
			return;
		}

		if (SessionManager.getCurrent() != null) {
			LogHelper.logDebug(TAG, "found a valid user, start security check");
			checkSecurity(SessionManager.getCurrent(), false, false);
			return;
		}

		List<String> authIds = ServerApi.getAuthUserIds();

		if (authIds.size() == 0) {
			// There are no saved sessions, so send the user through the boot path
			LogHelper.logDebug(TAG, "no authorized users found");
			launchBootRootWithAction(null, ActionDispatcher.getInstance().getAction());
			return;
		}

		LogHelper.logDebug(TAG, "checking account auth");

		// The boot start screen gets no progress indicator; other tracked screens show progress
		// until the last response hides it.
		Activity activity = getCurrentActivity();
		if (activity != null && !(activity instanceof BootStartActivity))
			((BaseActivity) activity).setProgress(0);

		// Blocks validateIfReady and onLoginSucceeded from starting overlapping work until the
		// last callback clears it.
		validating = true;
		// A new run discards any earlier explicit sign-in request, so these responses are not
		// treated as an account switch.
		accountSwitchRequested = false;
		pendingAccountCount = 0;

		for (String id : authIds) {
			// Example: with three IDs the counter reaches 3, and responses take it to 2, 1 and 0,
			// with only the last passing uiUpdate true.
			pendingAccountCount++;

			ServerApi.forUser(null).refreshSession(this, false, id, null, new ApiCallback() {
				@Override public void onResponse(ServerApi.ApiResponse response, Exception ex) {
					--pendingAccountCount;
					boolean complete = pendingAccountCount == 0;
					if (complete)
						validating = false;
					// Each successful response updates its own session, but only the completing
					// one may switch screens; a failure that is not the last does nothing.
					if (response != null) {
						handleLoginResponse(response.getJson(), false, complete);
					}
					else if (complete) {
						// When the last response fails, progress is hidden and the boot root opens
						// if the error came from the API or a screen is showing.
						BaseActivity activity = getCurrentActivity();
						if (activity != null)
							activity.hideProgress();
						if (ex instanceof ApiException || activity != null)
							launchBootRootWithAction(null, ActionDispatcher.getInstance().getAction());
					}
				}
			});
		}
	}

	/**
	 * Applies a sign-in or session refresh response: builds the profile and session, updates
	 * config, secret and admin data, then loads the cached data store and finishes the update in
	 * its callback. uiAction marks a sign-in whose result goes back to the calling activity (see
	 * handleSwitchResult); uiUpdate permits the final screen switch.
	 */
	private void handleLoginResponse(JSONObject json, boolean uiAction, boolean uiUpdate) {
		JSONObject user;
		try {
			user = json.getJSONObject("user");
		}
		catch (JSONException ex) {
			// A response without a user object cannot be applied, so it fails with an unchecked
			// exception instead of continuing with no profile.
			throw new RuntimeException("user dictionary not found");
		}

		final HCProfile profile = new HCProfile(user);
		final SessionManager session = SessionManager.getOrCreate(profile);
		session.updateConfig(json);
		session.updateSecretAuth(json);
		session.updateAdmin(user);

		// Outside a UI-driven sign-in, when exactly one account is stored and it belongs to
		// another user, that user's biometric data and data store are removed and the account list
		// is cleared.
		if (!uiAction && AccountManager.getInstance().getUserIds().size() == 1) {
			String id = AccountManager.getInstance().getUserIds().get(0);
			if (!id.equals(session.getProfileId())) {
				BiometricUtils.clearForUser(this, id);
				SessionManager.removeDataStore(this, id);
				AccountManager.getInstance().clear();
			}
		}

		// Errors looking up or setting the account are printed and ignored, so the data store load
		// below still runs.
		try {
			if (session.getProfile() != null) {
				HCAccount account = AccountManager.getInstance().getAccount(session.getProfile());
				// The account becomes current only for the last response of a background run that
				// follows an explicit sign-in request.
				if (!uiAction && accountSwitchRequested && uiUpdate)
					AccountManager.getInstance().setCurrentAccount(account);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		DataStoreService.loadCache(this, profile, session, new DataStoreService.CompletionListener() {
			// The success flag is not checked: the response data is applied on top of whatever the
			// load produced.
			@Override public void onCompleted(boolean success) {
				session.updateProfile(json);
				session.parseReferences(json);
				session.importClientDataSets(json);

				if (uiUpdate) {
					SessionManager destination = session;
					// For background checks a restorable stored current session takes priority
					// over this response's session; UI-driven sign-ins go to the newly signed-in
					// session.
					if (!uiAction) {
						SessionManager current = SessionManager.restoreCurrent(SeldeNoApplication.this);
						if (current != null)
							destination = current;
					}
					switchToUser(destination, uiAction);
				}
			}
		});
	}

	/**
	 * Hides progress, then shows the terms screen when an agreement is pending; otherwise
	 * continues into the temporary password and security checks.
	 */
	private void switchToUser(SessionManager destination, boolean uiAction) {
		BaseActivity activity = getCurrentActivity();
		if (activity != null)
			activity.hideProgress();
		if (destination.hasDoAgreement())
			launchTransitionalBootRoot(destination, uiAction);
		else
			launchAfterSecurity(destination, uiAction, true);
	}

	/**
	 * Ensures institution data needed by the pending action and the current account is present
	 * before validating. Missing data is fetched, a still-missing institution drops the stored
	 * bundle or clears the current account, and the method calls itself again; with nothing
	 * missing it proceeds to continueToValidation.
	 */
	public void refreshAndValidate() {
		final HCAppAction action = ActionDispatcher.getInstance().getAction();
		if (action != null)
			action.saveAsLastLogin();

		final HCAccount account = AccountManager.getInstance().getCurrentAccount();

		// get any missing institutions
		boolean needsAny = HCInstitution.shouldRefreshInstitutions();

		// Example: an action with a master institution ID whose institution is already loaded
		// needs nothing unless a general refresh is due.
		boolean needsActionInst = action != null
			&& action.getMasterInstitutionID() != null && (needsAny || action.getInstitution() == null);

		boolean needsAccountInst = account != null && (needsAny || account.getInstitution() == null);

		// can we continue with the current inst?
		if (!needsActionInst && !needsAccountInst) {
			// On the boot start screen validation waits for its transition; on an AuthHost that
			// cannot go back the screen is left alone and no validation runs.
			Activity current = getCurrentActivity();
			if (current instanceof BootStartActivity) {
				BootStartActivity bootStart = (BootStartActivity)current;
				bootStart.runAfterTransition(new Runnable() {
					@Override public void run() {
						continueToValidation(account);
					}
				});
			}
			else if (!(current instanceof AuthHost) || ((AuthHost)current).canGoBack())
				continueToValidation(account);
			else
				LogHelper.logDebug(TAG, "not changing the boot root");
			return;
		}

		// Held for the whole fetch so validateIfReady cannot start a parallel run; every callback
		// clears it before re-running.
		refreshingInstitutions = true;
		if (needsActionInst) {
			ServerApi.forUser(null).fetchInstitutions(this, true, new ApiRequestCallback() {
				@Override public void apiRequestSucceeded(Object o) {
					refreshingInstitutions = false;
					if (action.getInstitution() == null) {
						LogHelper.logDebug(TAG, "institution could not be found");
						ActionDispatcher.getInstance().setBundle(null);
					}
					refreshAndValidate();
				}

				@Override public void apiRequestFailed(Exception ex) {
					refreshingInstitutions = false;
					LogHelper.logDebug(TAG, "institution could not be found");
					ActionDispatcher.getInstance().setBundle(null);
					refreshAndValidate();
				}
			});
		}
		else {
			// Reached only when needsAccountInst is true, which requires a non-null account, so
			// account is non-null in the callback.
			HCInstitution.refreshInstitutions(this, new Runnable() {
				@Override public void run() {
					refreshingInstitutions = false;
					if (account.getInstitution() == null) {
						LogHelper.logDebug(TAG, "account info is either invalid or the account is locked");
						AccountManager.getInstance().setCurrentAccount(null);
					}
					refreshAndValidate();
				}
			});
		}
	}

	public void restartApp(BaseActivity activity) {
		// Resetting these makes the next handleNewIntent act as a first start and run a fresh
		// validation.
		appStarted = false;
		validationPending = true;
		Intent intent = BootStartActivity.companion.createReloadIntent(this);
		activity.startActivity(intent);
		// Finishes this screen and those below it in the task, so the reload screen starts with no
		// older screens behind it.
		activity.finishAffinity();
	}

	public void startBootRoot(BaseActivity activity, HCAccount checkAccount, HCAppAction action) {
		// Also true for a null activity, since instanceof is false for null; only the boot start
		// screen gets the animation-free switch.
		boolean outsideBootStart = !(activity instanceof BootStartActivity);
		Intent intent = BootRootActivity.Companion.createLoginIntent(this, checkAccount, action,
			false, checkAccount != null, false, outsideBootStart);

		startActivity(intent);

		if (activity != null) {
			if (!outsideBootStart)
				activity.overridePendingTransition(0, 0);
			activity.finishAffinity();
		}
	}

	public void launchBootRootForLink(String token, String userId, boolean resetPassword) {
		Activity activity = getCurrentActivity();
		// Clear-task plus new-task replaces the whole back stack with the password reset screen,
		// and new-task also lets the application context start it.
		Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
		Intent intent = BootRootActivity.Companion.createResetPasswordIntent(this, token, userId, resetPassword);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent, bundle);
		if (activity != null)
			activity.finish();
	}

	public void launchBootRootWithAction(HCAccount checkAccount, HCAppAction action) {
		startBootRoot(getCurrentActivity(), checkAccount, action);
	}

	/**
	 * Consumes the stored notification bundle so it is handled once. switchState starts from
	 * uiAction and becomes true when the notification or URL action targets another signed-in
	 * user, or names a known thread not already on screen.
	 */
	public void handleNotificationRoute(boolean uiAction) {
		Activity activity = getCurrentActivity();
		boolean switchState = uiAction;
		Bundle bundle = ActionDispatcher.getInstance().getBundle();

		if (bundle != null) {
			ActionDispatcher.getInstance().setBundle(null);

			String threadId = bundle.getString("thread_id");

			if (!TextUtils.isEmpty(threadId)) {
				String userId = bundle.getString("notified_user_id");
				// A missing notified_user_id or a user without a session skips the user and thread
				// checks.
				SessionManager target = userId != null ? SessionManager.get(userId) : null;

				if (target != null) {
					if (!userId.equals(SessionManager.getCurrentProfileId())) {
						SessionManager.setCurrent(target);
						switchState = true;
					}

					// check if we need to switch to the thread
					if (!switchState && target.getThread(threadId) != null) {
						// Example: with ThreadActivity open on thread t1, a notification for t1
						// keeps switchState false; one for t2 sets it true.
						if (activity instanceof ThreadActivity
							&& ((ThreadActivity)activity).getThread().get_id().equals(threadId))
							switchState = false;
						else
							switchState = true;
					}
				}
			}
		}

		HCAppAction action = ActionDispatcher.getInstance().getAction();

		// A URL action carrying an email selects the matching session within its master
		// institution, when that session is not already current.
		if (action != null && action.getIsURLAction() && !TextUtils.isEmpty(action.getUserEmail())) {
			SessionManager target = SessionManager.findByEmail(action.getUserEmail(), action.getMasterInstitutionID());
			if (target != null && target != SessionManager.getCurrent()) {
				SessionManager.setCurrent(target);
				switchState = true;
			}
		}

		// The main screen starts fresh when switching, or when no screen or a boot screen is in
		// front; otherwise the current screen stays.
		if (switchState || activity == null || activity instanceof BootStartActivity
			|| activity instanceof BootRootActivity) {
			startActivity(MainActivity.newIntent(this));
			if (activity != null)
				activity.finishAffinity();
		}

		// The first argument is the inverse of switchState; the second is true in both branches.
		if (switchState)
			MainController.getInstance().loadAllUntilSuccess(this, false, true);
		else
			MainController.getInstance().loadAllUntilSuccess(this, true, true);
	}

	/**
	 * With checkSecurity true, a temporary password opens the password change screen and anything
	 * else goes to the security check through launchTargetOrFinish; with it false, the session
	 * becomes current and routing continues. Exceptions are printed and swallowed.
	 */
	public void launchAfterSecurity(SessionManager destination, boolean uiAction, boolean checkSecurity) {
		try {
			HCProfile profile = destination.getProfile();

			if (checkSecurity) {
				if (profile.isTemporaryPassword())
					launchPasswordChange(destination, uiAction);
				else
					launchTargetOrFinish(destination, uiAction, true);
				return;
			}

			accountSwitchRequested = false;
			if (uiAction) {
				Activity activity = getCurrentActivity();
				if (activity != null)
					activity.finish();
			}
			if (profile != null) {
				SessionManager.setCurrent(destination);
				routeAfterAuth();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Without a preceding sign-in, an existing PIN is checked against the passcode timer, and a
	 * forced PIN or no network without a PIN leads to passcode setup. After a sign-in the
	 * biometric offer runs unless a PIN is required but absent.
	 */
	private void checkSecurity(SessionManager destination, boolean uiAction, boolean relaunch) {
		boolean requested = accountSwitchRequested;
		accountSwitchRequested = false;
		pendingRelaunch = relaunch;

		if (!requested) {
			// App PIN checking
			if (destination.hasAppPin()) {
				// An expired timer shows the unlock screen; otherwise the user passes without
				// entering the PIN.
				if (PasscodeTimer.INSTANCE.checkExpired(this, destination)) {
					restartBootRoot(destination);
					return;
				}

				routeAfterAuth();
			}
			else if (destination.isForceAppPin() || !NetworkUtils.isNetworkAvailable(this)) {
				launchBootRootWithFade(destination, uiAction);
			}
			else {
				routeAfterAuth();
			}
		}
		else {
			boolean forced = destination.isForceAppPin();
			boolean offline = !NetworkUtils.isNetworkAvailable(this);
			// Example: no PIN, PIN not forced, but offline: the second operand is false, so
			// passcode setup is shown instead of the biometric offer.
			if (destination.hasAppPin() || !forced && !offline)
				checkAndLaunch(destination, uiAction);
			else
				launchBootRootWithFade(destination, uiAction);
		}
	}

	public boolean isAppLocked() {
		return PasscodeTimer.INSTANCE.isExpired();
	}

	/**
	 * Common end of every successful check: a pause is recorded now, a connectivity check is
	 * scheduled, and the relaunch flag is consumed and passed as uiAction to
	 * handleNotificationRoute, which then starts the main screen fresh.
	 */
	public void routeAfterAuth() {
		PasscodeTimer.INSTANCE.recordPause(this);
		ConnectivityMonitor.scheduleCheck(this);
		boolean relaunch = pendingRelaunch;
		boolean migrating = false;
		pendingRelaunch = false;
		try {
			SessionManager store = SessionManager.getCurrent();
			if (store != null) {
				HCProfile profile = store.getProfile();
				if (profile != null)
					migrating = profile.isInstMigrating();
			}
			// A migrating institution profile goes to onMigrationStarted instead of the
			// notification route.
			if (migrating)
				onMigrationStarted();
			else
				handleNotificationRoute(relaunch);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onMigrationStarted() {

	}

	/**
	 * Runs the check for the current session with relaunch set, so routeAfterAuth later reloads
	 * the main screen; with no current session the boot root opens with no account or action.
	 */
	public void runSecurityCheckForCurrentUser() {
		SessionManager currentSession = SessionManager.getCurrent();
		Assertions.check(currentSession, "security check without current store");
		if (currentSession != null)
			checkSecurity(currentSession, false, true);
		else
			launchBootRootWithAction(null, null);
	}

	private void launchBootRootInPlace(SessionManager store, boolean uiAction) {
		Activity activity = getCurrentActivity();
		Intent intent = BootRootActivity.Companion.createBiometricsIntent(this, store, uiAction);
		startActivity(intent);
		if (activity != null)
			activity.finish();
	}

	/**
	 * Offers biometrics only when the device supports them and the session holds a secret key with
	 * an expiration. A user who has not seen the prompt gets the biometrics screen, one who
	 * enabled it gets the enrollment request, and otherwise the flow continues to
	 * handleSwitchResult.
	 */
	public void checkAndLaunch(SessionManager store, boolean uiAction) {
		boolean supported = BiometricUtils.isSupported(this);

		if (supported && store.getSecretKey() != null && store.getSecretExpiration() != null) {
			if (!UserSettings.hasSeenPrompt(this, store.getProfileId(), 0))
				launchBootRootInPlace(store, uiAction);
			else if (UserSettings.isPromptEnabled(this, store.getProfileId(), 0)) {
				BiometricUtils.requestEnrollment(this, store, new BiometricEnrollListener(this, store, uiAction));
			}
			else
				handleSwitchResult(store, uiAction);
		}
		else {
			// Records the prompt as seen for this user when biometrics are unsupported; the check
			// above reads that record.
			if (!supported)
				UserSettings.markPromptSeen(this, store.getProfileId(), 0);
			handleSwitchResult(store, uiAction);
		}
	}

	/**
	 * For background flows, pending phone verification opens the verify screen and otherwise
	 * routing continues. For UI-driven sign-ins the current screen returns RESULT_OK with an
	 * intent naming the new profile ID and finishes.
	 */
	public void handleSwitchResult(SessionManager destination, boolean uiAction) {
		if (!uiAction) {
			if (destination.shouldPromptCellPhoneVerification())
				launchStoreBootRoot(destination, uiAction);
			else
				routeAfterAuth();
		}
		else {
			accountSwitchRequested = false;

			Activity activity = getCurrentActivity();
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK,
					ManageAccountsActivity.createAddAccountIntent(destination.getProfileId()));
				activity.finish();
			}
		}
	}

	/**
	 * Opens the unlock screen in one of three ways: replacing the boot start screen with a fade
	 * and relaunch true, on top of another screen that stays open with the stored pendingRelaunch,
	 * or from the application context with pendingRelaunch set true when no screen is tracked.
	 */
	private void restartBootRoot(SessionManager destination) {
		Activity activity = getCurrentActivity();
		if (activity instanceof BootStartActivity) {
			Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
			Intent intent = BootRootActivity.Companion.createUnlockIntent(this, destination, true);
			startActivity(intent, bundle);
			activity.finish();
		}
		else if (activity != null) {
			Intent intent = BootRootActivity.Companion.createUnlockIntent(this, destination, pendingRelaunch);
			activity.startActivity(intent);
		}
		else {
			pendingRelaunch = true;
			Intent intent = BootRootActivity.Companion.createUnlockIntent(this, destination, true);
			startActivity(intent);
		}
	}

	/**
	 * This and the launchers below fade to one BootRootActivity screen and finish the current
	 * screen, if any, so the boot flow replaces it.
	 */
	private void launchTransitionalBootRoot(SessionManager destination, boolean uiAction) {
		Activity activity = getCurrentActivity();
		Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
		Intent intent = BootRootActivity.Companion.createTosIntent(this, destination.getAgreementUrl());
		startActivity(intent, bundle);
		if (activity != null)
			activity.finish();
	}

	public void launchStoreBootRoot(SessionManager destination, boolean uiAction) {
		Activity activity = getCurrentActivity();
		Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
		Intent intent = BootRootActivity.Companion.createVerifyIntent(this, destination, uiAction);
		startActivity(intent, bundle);
		if (activity != null)
			activity.finish();
	}

	private void launchBootRootWithFade(SessionManager destination, boolean uiAction) {
		Activity activity = getCurrentActivity();
		Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
		Intent intent = BootRootActivity.Companion.createSetupPasscodeIntent(this, destination, uiAction);
		startActivity(intent, bundle);
		if (activity != null)
			activity.finish();
	}

	private void launchPasswordChange(SessionManager destination, boolean uiAction) {
		Activity activity = getCurrentActivity();
		Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
		Intent intent = BootRootActivity.Companion.createPasswordIntent(this, destination, uiAction);
		startActivity(intent, bundle);
		if (activity != null)
			activity.finish();
	}

	/**
	 * With checkSecurity true, relaunch is the inverse of uiAction: background checks reload the
	 * main screen afterwards, UI-driven sign-ins do not. Otherwise the session is made current and
	 * routing continues without the security check.
	 */
	public void launchTargetOrFinish(SessionManager destination, boolean uiAction, boolean checkSecurity) {
		try {
			HCBase profile = destination.getProfile();
			if (checkSecurity) {
				checkSecurity(destination, uiAction, !uiAction);
			}
			else {
				accountSwitchRequested = false;
				if (uiAction) {
					Activity activity = getCurrentActivity();
					if (activity != null)
						activity.finish();
				}
				if (profile != null) {
					SessionManager.setCurrent(destination);
					routeAfterAuth();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks the switch flags, then applies the response at once with uiUpdate true. While a
	 * validation run is in progress the response is not applied here, but the flags stay set for
	 * the handleLoginResponse and checkSecurity calls that run makes.
	 */
	public void onLoginSucceeded(JSONObject json, boolean uiAction) {
		accountSwitchRequested = true;
		accountSwitching = true;

		if (!validating)
			handleLoginResponse(json, uiAction, true);
	}
}
