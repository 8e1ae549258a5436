/*
 * Handles the result of one background message load started by MainController.loadDataStore. Each
 * outcome lowers the controller's in-flight count. While the loaded profile is still the
 * controller's active user, a failure schedules a retry 15 seconds later through RetryLoad. A
 * success clears the active user, so no further retries run.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;

class LoadCallback implements ApiRequestCallback
{
	final MainController mainController;
	
	final String userId;
	final Context context;
	final SessionManager dataStore;
	final boolean enableNotifications;
	
	LoadCallback(MainController mainController, String userId, Context context, SessionManager dataStore, boolean enableNotifications)
	{
		super();
		this.mainController = mainController;
		this.userId = userId;
		this.context = context;
		this.dataStore = dataStore;
		this.enableNotifications = enableNotifications;
	}
	
	public void apiRequestFailed(Exception e)
	{
		LogHelper.logDebug("HCMainController", "Background load failed: " + userId);
		// The count drops before the active-user check, so it falls on every outcome and later
		// loads can start.
		--mainController.loadsInFlight;
		if (mainController.activeUserId == null || !mainController.activeUserId.equals(userId)) {
			return;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new RetryLoad(this), 15000);
	}
	
	public void apiRequestSucceeded(Object completion)
	{
		// A null result is treated as a failure, so it also decrements the count and may schedule
		// a retry.
		if (completion == null) {
			apiRequestFailed(null);
			return;
		} else {
			LogHelper.logDebug("HCMainController", "Background load successful: " + userId);
			--mainController.loadsInFlight;
			if (mainController.activeUserId == null || !mainController.activeUserId.equals(userId)) {
				return;
			}
			mainController.activeUserId = null;
		}
	}
}
