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
		LoadCallback callback = loadCallback;
		callback.mainController.loadDataStore(callback.context, callback.dataStore, callback.forceLoad, false);
	}
}
