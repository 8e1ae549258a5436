/*
 * Delayed retry posted by LoadCallback after a failed load. It reloads the same session with the
 * same notification setting, but only if that profile is still MainController's active user.
 */
package com.seldeno.messenger.util;

class RetryLoad implements Runnable
{
	final LoadCallback loadCallback;
	
	RetryLoad(LoadCallback loadCallback)
	{
		this.loadCallback = loadCallback;
	}
	
	public void run()
	{
		if (loadCallback.mainController.activeUserId == null || !loadCallback.mainController.activeUserId.equals(loadCallback.userId)) {
			return;
		}
		loadCallback.mainController.loadDataStore(loadCallback.context, loadCallback.dataStore, loadCallback.enableNotifications, false);
	}
}
