/*
 * Runs account-level flows and the periodic message refresh from one shared instance. A repeating
 * main-thread task calls loadAllUntilSuccess every 30 seconds or every 5 minutes. That method and
 * backgroundLoad start per-profile loads only when loadsInFlight is zero, and each LoadCallback
 * decrements it again. activeUserId names the profile whose failed loads keep retrying until one
 * succeeds. Logout and user switching first unregister the push token, then remove local data and
 * either open a server-supplied redirect or sign out.
 */
package com.seldeno.messenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.seldeno.messenger.SeldeNoApplication;
import com.seldeno.messenger.BaseActivity;
import com.seldeno.messenger.BootRootActivity;
import com.seldeno.messenger.SSOAuthActivity;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCAppAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.ApiCallback;
import unnamed.ApiCallbacks;
import unnamed.SessionManager;
import unnamed.ServerApi;

public class MainController
{
	private static final MainController instance;
	
	private Handler handler;
	private Runnable refreshTask;
	private int refreshIntervalMs;
	
	/**
	 * Counts loads started but not yet answered. loadAllUntilSuccess and backgroundLoad do nothing
	 * while it is above zero, and rescheduling or stopping resets it to zero.
	 */
	int loadsInFlight;
	/**
	 * Profile whose failed loads LoadCallback and RetryLoad keep retrying. It is set from the
	 * current session and cleared by a successful load for that profile.
	 */
	String activeUserId;
	private String pushToken;
	
	private MainController()
	{
		refreshIntervalMs = 1000 * 30; // 30 sec by default
	}
	
	/**
	 * Cookies are cleared first, and the boot activity starts only from the clear callback, so
	 * login begins without old session cookies.
	 */
	public static void launchAction(final Context context, final HCAppAction action, final int requestCode)
	{
		ServerApi.getCookieManager().clearCookies(false, new WebViewCookieHandler.Callback()
		{
			@Override
			public void onComplete()
			{
				startBootActivity(context, action, requestCode);
			}
		});
	}
	
	private static void startBootActivity(Context context, HCAppAction appAction, int requestCode)
	{
		if (appAction != null) {
			appAction.getUserEmail();
		}
		Intent launchIntent = BootRootActivity.Companion.createLoginIntent(context, null, appAction, true, false, true, true);
		BaseActivity activeActivity = SeldeNoApplication.getCurrentActivity();
		// With a current activity and a positive request code, the result comes back to that
		// activity. Otherwise, including any request code of zero or less, the intent starts from
		// the given context with no result expected.
		if (activeActivity != null && requestCode > 0) {
			activeActivity.startActivityForResult(launchIntent, requestCode);
		} else {
			context.startActivity(launchIntent);
		}
	}
	
	/**
	 * A non-empty redirect URL in the server's JSON opens the SSO redirect screen. Without one,
	 * the user is signed out locally. If a user id, a positive request code and a current activity
	 * are all present, the activity then receives RESULT_OK carrying EXTRA_LOGOUT_USER_ID.
	 */
	private void navigateAfterAuth(Context context, String userId, JSONObject json, int requestCode)
	{
		String notificationUrl = null;
		if (json != null) {
			notificationUrl = ServerApi.getRedirectUrl(json);
		}
		BaseActivity activeActivity = SeldeNoApplication.getCurrentActivity();
		if (!TextUtils.isEmpty(notificationUrl)) {
			Intent restartIntent = SSOAuthActivity.companion.createRedirectIntent(context, notificationUrl, userId);
			if (activeActivity != null && requestCode > 0) {
				activeActivity.startActivityForResult(restartIntent, requestCode);
			} else {
				context.startActivity(restartIntent);
			}
		} else {
			ServerApi.signOutUser(context, userId);
			if (userId != null && requestCode > 0 && activeActivity != null) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("EXTRA_LOGOUT_USER_ID", userId);
				activeActivity.handleActivityResult(requestCode, Activity.RESULT_OK, resultIntent);
			}
		}
	}
	
	public static MainController getInstance()
	{
		return instance;
	}
	
	/**
	 * A load starts only when the session reports that no refresh is needed. The counter is raised
	 * before the call, so a callback answering at once decrements a count that already includes
	 * this load.
	 */
	final void loadDataStore(Context context, SessionManager dataStore, boolean enableNotifications, boolean init)
	{
		String profileId = dataStore.getProfileId();
		if (!dataStore.isRefreshNeeded()) {
			loadsInFlight++;
			dataStore.loadMessages(context, enableNotifications, new LoadCallback(this, profileId, context, dataStore, enableNotifications));
		}
	}
	
	/**
	 * Nothing happens for the current account. An authorized account becomes the current session
	 * and the security check runs for it. Any other account opens the login screen with that
	 * account preset and with intent flags cleared.
	 */
	public static void switchAccount(final Activity activity, final HCAccount account)
	{
		SeldeNoApplication appContext = (SeldeNoApplication) activity.getApplicationContext();
		if (!account.getIsCurrentAccount()) {
			if (account.getIsAuthorizedAccount()) {
				SessionManager.setCurrent(SessionManager.get(account.get_id()));
				appContext.runSecurityCheckForCurrentUser();
			} else {
				Intent launchIntent = BootRootActivity.Companion.createLoginIntent(activity, account, null, false, true, true, true);
				launchIntent.setFlags(0);
				activity.startActivity(launchIntent);
			}
		}
	}
	
	/**
	 * Any pending task is removed and loadsInFlight reset to zero before the new task is posted,
	 * so only one refresh loop runs. The task reposts itself after each run and reads
	 * refreshIntervalMs each time.
	 */
	private void scheduleRefresh(final Context context)
	{
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (refreshTask != null) {
			handler.removeCallbacks(refreshTask);
			loadsInFlight = 0;
		}
		// The task captures the application context, not the caller's context, which may be an
		// activity.
		final Context appContext = context.getApplicationContext();
		refreshTask = new Runnable()
		{
			@Override
			public void run()
			{
				loadAllUntilSuccess(appContext, false, false);
				handler.postDelayed(this, refreshIntervalMs);
			}
		};
		handler.postDelayed(refreshTask, refreshIntervalMs);
	}
	
	/**
	 * Only the current session sets activeUserId, so only its failures are retried. Notifications
	 * are enabled when the app reports resumed and this store is the current one.
	 */
	public void backgroundLoad(Context context, SessionManager dataStore)
	{
		if (dataStore == SessionManager.getCurrent()) {
			activeUserId = dataStore.getProfileId();
		}
		if (loadsInFlight > 0) {
			return;
		}
		LogHelper.logDebug("HCMainController", "Starting backgroundLoadDataStore");
		loadDataStore(context, dataStore, ((SeldeNoApplication) context.getApplicationContext()).getResumed() && dataStore == SessionManager.getCurrent(), false);
	}
	
	/**
	 * Loads every session whose profile id is among the server's authorized user ids, in one pass.
	 * Only the current session gets notifications, and only while the app is resumed. When
	 * pReloadPushNotifications is true, the current profile becomes the one whose failures are
	 * retried.
	 */
	public void loadAllUntilSuccess(Context context, boolean pReloadPushNotifications, boolean pIsInit)
	{
		if (SessionManager.getCurrent() == null) {
			return;
		}
		if (pReloadPushNotifications) {
			activeUserId = SessionManager.getCurrentProfileId();
		}
		if (loadsInFlight > 0) {
			return;
		}
		LogHelper.logDebug("HCMainController", "Starting backgroundLoadUntilSuccess");
		boolean enableNotifications = ((SeldeNoApplication) context.getApplicationContext()).getResumed();
		List<String> authUserIds = ServerApi.getAuthUserIds();
		ArrayList<SessionManager> dataStores = new ArrayList<>(SessionManager.getAll());
		for (SessionManager dataStore : dataStores) {
			if (authUserIds.contains(dataStore.getProfileId())) {
				loadDataStore(context, dataStore, enableNotifications && dataStore == SessionManager.getCurrent(), pIsInit);
			}
		}
	}
	
	/**
	 * pushToken is read and written under the instance lock, so each thread sees the latest value
	 * set.
	 */
	public String getPushToken()
	{
		synchronized (this) {
			return pushToken;
		}
	}
	
	/**
	 * Shows progress when the context is a BaseActivity, then unregisters the push token with no
	 * user. In onResponse it clears biometric data and sessions for every known user id, empties
	 * the account list and navigates with no user id and request code -1. A null response means no
	 * JSON, so navigation signs out locally.
	 */
	public void logout(Context context)
	{
		final BaseActivity activity = (context instanceof BaseActivity) ? (BaseActivity) context : null;
		if (activity != null) {
			activity.showProgress(0);
		}
		ServerApi.forUser(null).unregisterPushToken(context, getPushToken(), false, new ApiCallback()
		{
			@Override
			public void apiRequestFailed(Exception e)
			{
				ApiCallbacks.apiRequestFailed(this, e);
			}
			
			@Override
			public void apiRequestSucceeded(Object o)
			{
				ApiCallbacks.apiRequestSucceeded(this, o);
			}
			
			@Override
			public void onResponse(ServerApi.ApiResponse response, Exception e)
			{
				if (activity != null) {
					activity.hideProgress();
				}
				ArrayList<String> userIds = AccountManager.getInstance().getUserIds();
				for (String userid : userIds) {
					BiometricUtils.clearForUser(context, userid);
					SessionManager.removeDataStore(context, userid);
				}
				AccountManager.getInstance().clear();
				JSONObject json = null;
				if (response != null) {
					json = response.getJson();
				}
				navigateAfterAuth(context, null, json, -1);
			}
		});
	}
	
	/**
	 * Same sequence for one user. When removePath is true, that user's biometric data, session and
	 * account entry are removed before navigating with the caller's request code.
	 */
	public void switchUser(Context context, String userId, boolean removePath, int requestCode)
	{
		final BaseActivity activity = (context instanceof BaseActivity) ? (BaseActivity) context : null;
		if (activity != null) {
			activity.showProgress(0);
		}
		ServerApi.forUser(userId).unregisterPushToken(context, getPushToken(), false, new ApiCallback()
		{
			@Override
			public void apiRequestFailed(Exception e)
			{
				ApiCallbacks.apiRequestFailed(this, e);
			}
			
			@Override
			public void apiRequestSucceeded(Object o)
			{
				ApiCallbacks.apiRequestSucceeded(this, o);
			}
			
			@Override
			public void onResponse(ServerApi.ApiResponse response, Exception e)
			{
				if (activity != null) {
					activity.hideProgress();
				}
				if (removePath) {
					BiometricUtils.clearForUser(context, userId);
					SessionManager.removeDataStore(context, userId);
					AccountManager.getInstance().removeUser(userId);
				}
				JSONObject json = null;
				if (response != null) {
					json = response.getJson();
				}
				navigateAfterAuth(context, userId, json, requestCode);
			}
		});
	}
	
	public void setPushToken(String pushToken)
	{
		synchronized (this) {
			this.pushToken = pushToken;
		}
	}
	
	/**
	 * Both start methods set the interval and reschedule under the lock. Fast is 30 000 ms; slow
	 * is 300 000 ms (5 × 60 × 1000).
	 */
	public void startFastRefresh(Context context)
	{
		synchronized (this) {
			refreshIntervalMs = 1000 * 30; // 30 sec
			scheduleRefresh(context);
		}
	}
	
	public void startSlowRefresh(Context context)
	{
		synchronized (this) {
			refreshIntervalMs = 1000 * 60 * 5; // 5 minutes
			scheduleRefresh(context);
		}
	}
	
	/**
	 * Returns early when no loop is scheduled. Otherwise it removes the task and resets the
	 * in-flight count, so a later restart can load at once.
	 */
	public void stopRefresh()
	{
		synchronized (this) {
			if (refreshTask == null || handler == null) {
				return;
			}
			handler.removeCallbacks(refreshTask);
			refreshTask = null;
			loadsInFlight = 0;
		}
	}
	
	static
	{
		instance = new MainController();
	}
}
