/*
 * Detects whether the active network reaches the internet directly or needs authorization before
 * traffic passes, and raises or clears a notification to match. Two jobs run the same check. Job
 * 3001 polls every three minutes as a backup and skips itself while the app is resumed, and job
 * 3000 runs once almost at once. Each run executes a ConnectivityCheckTask, which broadcasts its
 * status in a CONNECTIVITY_UPDATE intent that the receiver hands back to onConnectivityUpdate. The
 * static running flag keeps checks from overlapping. The static suppressed flag, set by the
 * CONNECTIVITY_CLEAR action, stops the notification from being shown again until it is reset.
 */
package com.seldeno.messenger.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.seldeno.messenger.SeldeNoApplication;
import com.seldeno.messenger.util.LogHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Used to monitor connectivity between the app and external connection by performing a check
 * against a Google server until a result is obtained.  This is useful when internet access may be
 * restricted and needs to be manually authorized to verify the connection.
 */

public class ConnectivityMonitor extends JobService {

    /**
     * Static, so it lasts only as long as the process; restartService and network changes seen by
     * ConnectivityService reset it.
     */
    private static boolean suppressed;
    private static boolean running; // use to prevent overlapping connectivity checks

    public static void cancelPoll(Context context) {
        LogHelper.logDebug("ConnectivityMonitor", "Canceling connectivity monitor poll");

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null)
            return;
        // Cancels only the periodic poll; a one-shot check already scheduled under 3000 still
        // runs.
        jobScheduler.cancel(3001);
    }

    public static void scheduleCheck(Context context) {
        // A check in progress will broadcast a fresh result anyway, so no second one is queued.
        if (running)
            return;

        LogHelper.logDebug("ConnectivityMonitor", "Scheduling connectivity monitor check");
        ComponentName componentName = new ComponentName(context, ConnectivityMonitor.class);
        JobInfo.Builder builder = new JobInfo.Builder(3000, componentName);
        // A 1 ms latency and a 1000 ms deadline make the job run within about a second.
        builder.setMinimumLatency(1);
        builder.setOverrideDeadline(1000);

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null)
            return;
        int resultCode = jobScheduler.schedule(builder.build());
        LogHelper.logDebug("ConnectivityMonitor", "schedule result = " + resultCode);
    }

    public static void onConnectivityUpdate(Context context, Intent intent) {
        SeldeNoApplication app = (SeldeNoApplication)context.getApplicationContext();
        // Ignored while a check is running or the app is resumed, so the notification does not
        // change in those states.
        if (running || app.getResumed())
            return;

        // A missing status extra reads as 0, which matches none of the three statuses and falls
        // through to clearing the notification.
        int status = getStatus(intent);
        // The flag carries whether the checked network had Wi-Fi transport, as set from onWifi in
        // the check task.
        boolean hasNetwork = hasNetworkInfo(intent);
        if (status == ConnectivityCheckTask.STATUS_NOT_CONNECTED) { // no network connection so skip as there's nothing to check
            LogHelper.logDebug("ConnectivityMonitor", "Not connected so cancel poll until connectivity change");
            cancelPoll(context);
        } else if (status == ConnectivityCheckTask.STATUS_AUTHORIZATION_REQUIRED) {
            if (!suppressed)
                ConnectivityNotifier.showConnectivityNotification(context, status, hasNetwork);
        } else {
            ConnectivityNotifier.cancelConnectivityNotification(context);
        }
    }

    public static int getStatus(Intent intent) {
        return intent.getIntExtra("status", 0);
    }

    public static boolean hasNetworkInfo(Intent intent) {
        return intent.getBooleanExtra("network-info", false);
    }

    /**
     * Clears suppression so the next authorization-required result can notify again.
     */
    public static void restartService(Context context) {
        suppressed = false;
        ConnectivityNotifier.cancelConnectivityNotification(context);
    }

    /**
     * Starts polling for internet connectivity on a regular interval.
     * @param context Context
     */
    public static void schedulePoll(Context context) {
        LogHelper.logDebug("ConnectivityMonitor", "Scheduling connectivity monitor poll");
        ComponentName componentName = new ComponentName(context, ConnectivityMonitor.class);
        JobInfo.Builder builder = new JobInfo.Builder(3001, componentName);
        builder.setPeriodic(180000); // every 3 minutes

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            int resultCode = jobScheduler.schedule(builder.build());
            LogHelper.logDebug("ConnectivityMonitor", "schedule result = " + resultCode);
        }

        // Also queues an immediate check so the first result does not wait for the first period.
        scheduleCheck(context);
    }

    public static void setSuppressed(boolean suppressed) {
        ConnectivityMonitor.suppressed = suppressed;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogHelper.logDebug("ConnectivityMonitor", "onStartJob");

        // Returning false tells the system no work is pending, so this run ends at once.
        if (running)
            return false;

        // don't run if resumed, only use a scheduled poll as a backup when not active
        if (params.getJobId() == 3001) {
            SeldeNoApplication app = (SeldeNoApplication)getApplicationContext();
            if (app.getResumed()) {
                return false;
            }
        }

        // Set before the task starts and cleared only in its onFinished callback, which also calls
        // jobFinished without rescheduling.
        running = true;
        new ConnectivityCheckTask(this, new ConnectivityCheckTask.Callback() {
            @Override
            public void onFinished() {
                running = false;
                jobFinished(params, false);
            }
        }).execute();
        // True keeps the job alive until jobFinished is called from the task's callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogHelper.logDebug("ConnectivityMonitor", "onStopJob");
        // Returning false means a stopped job is not rescheduled; the periodic poll still fires on
        // its next interval.
        return false;
    }

    /**
     * Performs a connectivity check against a Google server and broadcasts the result.
     */

    static class ConnectivityCheckTask extends AsyncTask<Void, Void, Integer> {

        static final int STATUS_NOT_CONNECTED = 1;
        static final int STATUS_CONNECTED = 2;
        static final int STATUS_AUTHORIZATION_REQUIRED = 3;

        /**
         * Written in doInBackground and read in onPostExecute; it stays false when the check
         * returns before reading capabilities.
         */
        private boolean onWifi;

        interface Callback {
            void onFinished();
        }

        private final WeakReference<Context> contextRef;
        private final Callback callback;

        ConnectivityCheckTask(Context context, Callback callback) {
            contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            LogHelper.logDebug("ConnectivityMonitor", "Checking connectivity...");

            Context context = contextRef.get();
            if (context == null) {
                // With the context gone there is nothing to query, and 0 is returned, which
                // matches none of the status constants.
                return 0;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                LogHelper.logDebug("ConnectivityMonitor", "No connectivity manager");
                return STATUS_NOT_CONNECTED;
            }

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                LogHelper.logDebug("ConnectivityMonitor", "No active network found");
                return STATUS_NOT_CONNECTED;
            }

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(activeNetwork);
            if (networkInfo == null || !networkInfo.isConnected()) {
                LogHelper.logDebug("ConnectivityMonitor", "No active network found or not connected");
                return STATUS_NOT_CONNECTED;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            onWifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            LogHelper.logDebug("ConnectivityMonitor", "Active network connected: %s", networkInfo.toString());

            HttpURLConnection connection = null;
            try {
                URL url = new URL("http://clients3.google.com/generate_204");
                connection = (HttpURLConnection)url.openConnection();
                // Redirects are not followed, so a redirect shows up as a non-204 code instead of
                // being resolved.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                return connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
                        ? STATUS_CONNECTED
                        : STATUS_AUTHORIZATION_REQUIRED; // any other response means the traffic is intercepted
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure of the request, such as a timeout, reports connected, so a failed
                // request never raises the authorization notification.
                return STATUS_CONNECTED;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            LogHelper.logDebug("ConnectivityMonitor", "Network connectivity status: %s", status);
            Context context = contextRef.get();
            if (context != null) {
                // setPackage limits delivery to receivers in this app.
                Intent intent = new Intent("com.seldeno.messenger.intent.action.CONNECTIVITY_UPDATE").setPackage(context.getPackageName());
                intent.putExtra("status", status);
                intent.putExtra("network-info", onWifi);
                context.sendBroadcast(intent);
            }
            // Called even when the context is gone and no broadcast was sent, so running is
            // cleared either way.
            callback.onFinished();
        }
    }
}
