package com.seldeno.messenger;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seldeno.messenger.util.LogHelper;

/**
 * Places a phone call through another app.
 */
public class CallLauncher {
    private static final String TAG = "CallLauncher";

    private static final String DOXIMITY_PACKAGE = "com.doximity.doximitydroid";

    /**
     * Calls the number with the Doximity dialer app.
     * Without the app installed, its store page is opened.
     */
    public static void callWithDoximity(Context context, String phoneNumber) {
        String digits = phoneNumber.replaceAll("[^0-9+]", "");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(DOXIMITY_PACKAGE);
        if (intent != null) {
            intent.setData(Uri.parse("doximity://dialer/call/voice?target_number=" + Uri.encode(digits)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                LogHelper.logError(TAG, "Doximity dialer could not be started", e);
            }
        }
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DOXIMITY_PACKAGE));
        if (storeIntent.resolveActivity(context.getPackageManager()) == null) {
            storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DOXIMITY_PACKAGE));
        }
        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(storeIntent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(TAG, "no app can open the Doximity store page", e);
        }
    }
}
