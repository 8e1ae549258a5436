/*
 * Routes connectivity broadcasts by intent action to ConnectivityMonitor, ConnectivityNotifier and
 * NetworkUtils, and builds pending intents that send those actions back here. Boot, package
 * replacement and battery recovery start the poll, and low battery stops it.
 */
package com.seldeno.messenger.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.NetworkUtils;

/**
 * Broadcast receiver for connectivity related actions.
 */

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logDebug("ConnectivityReceiver", "onReceive: %s", intent);

        String action = intent.getAction();
        // An intent without an action has nothing to route, so it is ignored.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.seldeno.messenger.intent.action.CONNECTIVITY_UPDATE":
                ConnectivityMonitor.onConnectivityUpdate(context, intent);
                break;
            case "com.seldeno.messenger.intent.action.CONNECTIVITY_CLEAR":
                // Suppression stays set until restartService or a network change seen by
                // ConnectivityService clears it.
                ConnectivityMonitor.setSuppressed(true);
                ConnectivityNotifier.cancelConnectivityNotification(context);
                break;
            case "com.seldeno.messenger.intent.action.DISABLE_WIFI":
                NetworkUtils.setWifiEnabled(context, false);
                ConnectivityNotifier.cancelConnectivityNotification(context);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_BATTERY_OKAY:
                ConnectivityMonitor.schedulePoll(context);
                break;
            case Intent.ACTION_BATTERY_LOW:
                ConnectivityMonitor.cancelPoll(context); // don't poll when battery life is inadequate
                break;
        }
    }

    /**
     * All of these pending intents share request code 0. PendingIntent matching still compares
     * actions, so each action gets its own pending intent, and FLAG_UPDATE_CURRENT refreshes only
     * that one.
     */
    public static PendingIntent createPendingIntent(Context context, String action) {
        try {
            Intent intent = new Intent(context, ConnectivityReceiver.class);
            intent.setAction(action);
            // From Android 12 a mutability flag is required, and this path marks the intent
            // mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
