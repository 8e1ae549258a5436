/*
 * Keeps a started service alive that listens for network changes and, on each one, clears
 * notification suppression and restarts the connectivity poll. onStartCommand registers a single
 * NetworkMonitor callback for the service's life, and onDestroy unregisters it. START_STICKY asks
 * the system to recreate the service after it is killed.
 */
package com.seldeno.messenger.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.IBinder;

import com.seldeno.messenger.util.LogHelper;

/**
 * Used to restart the connectivity monitor poll when network changes occur.
 */

public class ConnectivityService extends Service {

    private NetworkMonitor monitor;

    public static void startService(Context context) {
        try {
            Intent service = new Intent(context, ConnectivityService.class);
            // startService can throw when the app may not start services, for example from the
            // background on newer Android; the error is logged and not propagated.
            context.startService(service);
        } catch (RuntimeException e) {
            LogHelper.logError("ConnectivityService", "failed to start service", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogHelper.logDebug("ConnectivityService", "onDestroy");
        if (monitor != null) {
            monitor.unregister(this);
            monitor = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logDebug("ConnectivityService", "onStartCommand");

        // Repeated start commands reuse the registered callback and do not register another.
        if (monitor == null) {
            monitor = new NetworkMonitor(this);
        }

        return START_STICKY;
    }

    /**
     * Monitors changes to the device network/connectivity status.
     */

    private class NetworkMonitor extends ConnectivityManager.NetworkCallback {

        NetworkMonitor(Context context) {
            NetworkRequest request = new NetworkRequest.Builder().build();
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Registration happens in the constructor, so creating a NetworkMonitor starts
                // callbacks at once.
                connectivityManager.registerNetworkCallback(request, this);
            }
        }

        void unregister(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(this);
            }
        }

        @Override
        public void onAvailable(Network network) {
            LogHelper.logDebug("ConnectivityService", "onAvailable");
            ConnectivityMonitor.setSuppressed(false);
            ConnectivityMonitor.schedulePoll(ConnectivityService.this);
        }

        @Override
        public void onLost(Network network) {
            LogHelper.logDebug("ConnectivityService", "onLost");
            ConnectivityMonitor.setSuppressed(false);
            ConnectivityMonitor.schedulePoll(ConnectivityService.this);
        }
    }
}
