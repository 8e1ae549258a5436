/*
 * Reports whether the device has a connected active network and switches Wi-Fi on or off, each
 * through its system service; when a service is missing, the check gives false and the switch
 * makes no change.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the device is reported as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network also counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    @SuppressWarnings("deprecation")
    public static void setWifiEnabled(Context context, boolean enabled) {
        // The WifiManager is taken from the application context, not from the caller's context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        try {
            wifiManager.setWifiEnabled(enabled);
        } catch (SecurityException e) {
            LogHelper.logError(TAG, "cannot change wifi state", e);
        }
    }
}
