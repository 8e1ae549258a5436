/*
 * Wraps Firebase Analytics and Crashlytics behind static calls. init must run first, and until
 * both clients exist every other method returns without doing anything. Event names are cleaned
 * before logging. User identity and flags go to Crashlytics custom keys, and some also go to
 * Analytics.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class Analytics
{
	private static boolean initialized;
	private static FirebaseAnalytics analytics;
	private static com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
	
	/**
	 * Each character that is not a letter, digit or underscore becomes an underscore, and the
	 * result is cut to 40 characters, so "chat-open 2" becomes "chat_open_2".
	 */
	private static String sanitizeEventName(String event)
	{
		String eventName = event.replaceAll("[^a-zA-Z0-9_]", "_");
		return HighlightUtils.truncate(eventName, 40);
	}
	
	private static boolean isReady()
	{
		return initialized && analytics != null && crashlytics != null;
	}
	
	public static void logEvent(String event)
	{
		if (!isReady()) {
			return;
		}
		String eventName = Analytics.sanitizeEventName(event);
		analytics.logEvent(eventName, null);
	}
	
	/**
	 * Each map entry is copied into the Bundle as a string before the event is logged. A null map
	 * throws once the ready check has passed.
	 */
	public static void logEventWithParams(String event, Map<String, String> parameters)
	{
		if (!isReady()) {
			return;
		}
		String eventName = Analytics.sanitizeEventName(event);
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		analytics.logEvent(eventName, bundle);
	}
	
	public static void setCrashlyticsFlag(boolean value, String key)
	{
		if (!isReady()) {
			return;
		}
		crashlytics.setCustomKey(key, value);
	}
	
	public static void setUserDescription(String description)
	{
		if (!isReady()) {
			return;
		}
		crashlytics.setCustomKey("user_description", description);
	}
	
	/**
	 * The same identifier is set on both Crashlytics and Analytics.
	 */
	public static void setUserId(String identifier)
	{
		if (isReady()) {
			crashlytics.setUserId(identifier);
			analytics.setUserId(identifier);
		}
	}
	
	/**
	 * The institution id is stored both as a Crashlytics key and as an Analytics user property
	 * under the same name.
	 */
	public static void setInstitutionId(String institutionId)
	{
		if (!isReady()) {
			return;
		}
		crashlytics.setCustomKey("institution_id", institutionId);
		analytics.setUserProperty("institution_id", institutionId);
	}
	
	public static void logCrashlyticsMessage(int priority, String message)
	{
		if (isReady()) {
			crashlytics.setCustomKey(message, priority);
		}
	}
	
	/**
	 * The initialized flag is set before the clients are created, so any later call returns at
	 * once. This holds even if the first call threw partway, which leaves isReady false.
	 */
	public static void init(Context context)
	{
		if (initialized) {
			return;
		}
		initialized = true;
		boolean enable = true;
		if (enable) {
			com.google.firebase.FirebaseApp.initializeApp(context);
			analytics = FirebaseAnalytics.getInstance(context);
			crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
		}
	}
}
