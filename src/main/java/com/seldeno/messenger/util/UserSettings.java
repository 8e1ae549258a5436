package com.seldeno.messenger.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-user settings kept on the device, by kind (0 = biometric sign-in).
 */
public class UserSettings {
    private static final String PREFS_NAME = "user_settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String profileId, int kind, String name) {
        return kind + "_" + profileId + "_" + name;
    }

    /**
     * Whether the user turned the setting on.
     */
    public static boolean isEnabled(Context context, String profileId, int kind) {
        return getPreferences(context).getBoolean(key(profileId, kind, "enabled"), false);
    }

    /**
     * Whether the setting is on and its enrollment has not expired.
     */
    public static boolean isAvailable(Context context, String profileId, int kind) {
        return isEnabled(context, profileId, kind)
                && getPreferences(context).getLong(key(profileId, kind, "expires"), 0L) > System.currentTimeMillis();
    }

    /**
     * Whether the user has been asked to turn the setting on.
     */
    public static boolean hasSeenPrompt(Context context, String profileId, int kind) {
        return getPreferences(context).getBoolean(key(profileId, kind, "prompt_seen"), false);
    }

    /**
     * Whether the user was asked and said yes, so the setting is renewed at each sign-in.
     */
    public static boolean isPromptEnabled(Context context, String profileId, int kind) {
        return hasSeenPrompt(context, profileId, kind) && isEnabled(context, profileId, kind);
    }

    public static void markPromptSeen(Context context, String profileId, int kind) {
        getPreferences(context).edit().putBoolean(key(profileId, kind, "prompt_seen"), true).apply();
    }

    static void setEnabled(Context context, String profileId, int kind, boolean enabled, long expiresMillis) {
        getPreferences(context).edit()
                .putBoolean(key(profileId, kind, "enabled"), enabled)
                .putLong(key(profileId, kind, "expires"), enabled ? expiresMillis : 0L)
                .apply();
    }

    static void clear(Context context, String profileId, int kind) {
        getPreferences(context).edit()
                .remove(key(profileId, kind, "enabled"))
                .remove(key(profileId, kind, "expires"))
                .remove(key(profileId, kind, "prompt_seen"))
                .apply();
    }
}
