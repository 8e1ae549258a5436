/*
 * Decides whether the passcode must be asked for again when the app returns. recordPause stores
 * the pause time on the elapsed-realtime clock, plus the boot time derived from it, both in memory
 * and in default shared preferences. checkExpired compares these with the current clocks and keeps
 * the verdict for isExpired.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import unnamed.SessionManager;

public final class PasscodeTimer
{
	public static final PasscodeTimer INSTANCE = new PasscodeTimer();
	private static long bootTime;
	private static long pausedAt;
	private static boolean expired;
	
	private PasscodeTimer() {}

	/**
	 * A positive in-memory value wins. Otherwise the saved value is used, or -1 if none was saved,
	 * so the value survives a process restart that resets the static fields.
	 */
	private final long getBootTime(Context context) {
		if (bootTime > 0L) {
			return bootTime;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long saved = prefs.getLong("boot_time", -1L);
		return saved;
	}

	private final long getPausedAt(Context context) {
		if (pausedAt > 0L) {
			return pausedAt;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long saved = prefs.getLong("app_paused_time", -1L);
		return saved;
	}

	public final boolean isExpired() {
		return expired;
		
	}

	/**
	 * Expired when no pause was recorded, when time since the pause reaches the session's PIN
	 * timeout, or when the boot time derived now differs from the saved one by over a second.
	 * Example: a pause at elapsed 10 000 with wall 1 000 000 saves boot 990 000. A check at
	 * elapsed 70 000 and wall 1 060 000 gives diff 0, so with a 120 000 timeout it is not expired.
	 */
	public final boolean checkExpired(Context context, SessionManager dataStore) {

		long now = SystemClock.elapsedRealtime();
		if (this.getPausedAt(context) == -1L) {
			LogHelper.logDebug("HCPasscodeTimer", "Expired: Invalid");
		} else if (now - this.getPausedAt(context) >= dataStore.getPinTimeoutMillis()) {
			LogHelper.logDebug("HCPasscodeTimer", "Expired: Timeout");
			
		} else {
			// Elapsed realtime restarts at device boot, so after a reboot, wall time minus elapsed
			// time jumps. A change to the wall clock shifts it the same way.
			long diff = Math.abs(System.currentTimeMillis() - now - this.getBootTime(context));
			if (diff > 1000L) {
				LogHelper.logDebug("HCPasscodeTimer", "Expired: Reboot");
				
			} else {
				expired = false;
				return false;
			}
		}
		expired = true;
		return true;
	
	}

	/**
	 * Clears the expired flag and writes both values with apply, which saves in the background.
	 */
	public final void recordPause(Context context) {

		expired = false;
		pausedAt = SystemClock.elapsedRealtime();
		bootTime = System.currentTimeMillis() - pausedAt;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("app_paused_time", pausedAt);
		editor.putLong("boot_time", bootTime);
		editor.apply();
	}
}
