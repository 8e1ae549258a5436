package com.seldeno.messenger.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeUtils {
    private static final String TAG = "ThemeUtils";

    /**
     * Applies a night mode (AppCompatDelegate.MODE_NIGHT_*) to the whole app.
     */
    public static void applyTheme(Context context, int nightMode) {
        LogHelper.logDebug(TAG, "applyTheme: %d", nightMode);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    /**
     * Shows the unread count on the app's launcher icon, for launchers that take the badge broadcast.
     */
    public static void setBadgeCount(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent != null ? launchIntent.getComponent() : null;
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
