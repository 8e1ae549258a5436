/*
 * Posts and removes one status-bar notification that reports what the network check found: a
 * captive portal that needs sign-in, or no connection. Both methods use the same tag and id, so
 * cancelConnectivityNotification removes whatever showConnectivityNotification last posted, and a
 * new post replaces the old one instead of stacking. Tapping the notification opens the reload
 * intent from BootStartActivity. Dismissing it, or tapping the Wi-Fi action, sends a broadcast to
 * ConnectivityReceiver.
 */
package com.seldeno.messenger.services;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.seldeno.messenger.BootStartActivity;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * Utility methods for showing notifications related to network connectivity.
 */
class ConnectivityNotifier {
    static void cancelConnectivityNotification(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Tag and id must match the notify call in showConnectivityNotification, or this
            // cancel would leave the notification on screen.
            nm.cancel("ConnectivityMonitor", 2000);
        }
    }

    static void showConnectivityNotification(Context context, int connectionState, boolean canDisableWifi) {
        LogHelper.logDebug("ConnectivityMonitor", "showNotification: " + canDisableWifi);
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    "com.seldeno.messenger.monitor");
            // Auto-cancel removes the notification when its content is tapped. The delete intent
            // fires only when the user dismisses it, and sends the CONNECTIVITY_CLEAR action to
            // ConnectivityReceiver.
            builder.setSmallIcon(2131231091)
                   .setContentTitle(context.getString(R.string.connectivity_dialog_title))
                   .setTicker(context.getString(R.string.connectivity_dialog_title))
                   .setAutoCancel(true)
                   .setContentIntent(BootStartActivity.companion.createReloadPendingIntent(context, null))
                   .setDeleteIntent(ConnectivityReceiver.createPendingIntent(context,
                        "com.seldeno.messenger.intent.action.CONNECTIVITY_CLEAR"));
            // Any other state leaves the notification with a title but no body text or expanded
            // style.
            if (connectionState == ConnectivityMonitor.ConnectivityCheckTask.STATUS_AUTHORIZATION_REQUIRED) {
                builder.setContentText(context.getString(R.string.connectivity_dialog_captive));
                // The turn-off-Wi-Fi action is offered only before Android 10, where apps could
                // still switch Wi-Fi off themselves.
                if (canDisableWifi && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    builder.addAction(2131231095,
                            context.getString(R.string.turn_off_wifi),
                            ConnectivityReceiver.createPendingIntent(context,
                                "com.seldeno.messenger.intent.action.DISABLE_WIFI"));
                }
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(context.getString(R.string.connectivity_dialog_captive));
                builder.setStyle(style);
            }
            else if (connectionState == ConnectivityMonitor.ConnectivityCheckTask.STATUS_NOT_CONNECTED) {
                builder.setContentText(context.getString(R.string.connectivity_dialog_not_connected));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(context.getString(R.string.connectivity_dialog_not_connected));
                builder.setStyle(style);
            }

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify("ConnectivityMonitor", 2000, builder.build());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
