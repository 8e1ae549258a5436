/*
 * Registers the device for push messages as a JobService that runs once per scheduleRegistration
 * call. onStartJob hands the work to a background thread and returns true, so the job stays open
 * until some path calls jobFinished. registerForPush checks that push is configured, then takes
 * the token from the job extras, the token already held by MainController, or a fresh one from
 * Firebase. saveFcmToken then uploads it through ServerApi. Tokens obtained here are stored in
 * MainController, so later runs skip the Firebase fetch.
 */
package com.seldeno.messenger.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import unnamed.ApiRequestCallback;
import unnamed.AppStartup;
import unnamed.ServerApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;

public class NotificationService extends JobService {
    private static final String EXTRA_FCM_TOKEN = "EXTRA_FCM_TOKEN";
    private static final String TAG = "NotificationService";

    /**
     * Logs an analytics event for success or failure, then uploads a non-empty token or ends the
     * job without rescheduling.
     */
    private void handleRegistrationResult(String fcmToken, final JobParameters params) {
        String result;
        if (TextUtils.isEmpty(fcmToken)) {
            LogHelper.logDebug(TAG, "failed to register for push notifications!");
            result = "didFailToRegisterForRemoteNotifications";
        }
        else {
            result = "didRegisterForRemoteNotifications";
        }
        Analytics.logEvent(result);

        if (!TextUtils.isEmpty(fcmToken)) {
            saveFcmToken(this, fcmToken, params);
        }
        else {
            jobFinished(params, false);
        }
    }

    private void registerForPush(final JobParameters params) {
        try {
            if (!isPushConfigured(this)) {
                LogHelper.logDebug(TAG, "No push notification Sender ID, push notification registration failed");
                jobFinished(params, false);
                return;
            }

            // A token passed in by scheduleRegistration takes priority and skips both the saved
            // token and the Firebase fetch.
            String fcmToken = params.getExtras().getString(EXTRA_FCM_TOKEN);
            if (!TextUtils.isEmpty(fcmToken)) {
                MainController.getInstance().setPushToken(fcmToken);
                saveFcmToken(this, fcmToken, params);
                return;
            }

            // The Play services check only affects logging, and registration continues either way.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                LogHelper.logDebug(TAG, "Google play services available, using FCM for registration");
            }
            else {
                LogHelper.logDebug(TAG, "Google play services not available, unable to register");
            }

            // Check to see if we already have a push notification registration.
            String savedToken = MainController.getInstance().getPushToken();
            if (TextUtils.isEmpty(savedToken)) {
                LogHelper.logDebug(TAG, "no valid notification registration");
                fetchFirebaseToken(params);
            }
            else {
                LogHelper.logDebug(TAG, "valid notification registration found");
                handleRegistrationResult(savedToken, params);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises AppStartup on first use, when no sender id is loaded yet, then reports whether
     * push is enabled. A false result ends registration.
     */
    private boolean isPushConfigured(Context context) {
        // Initialize on first use.
        AppStartup appStartup = AppStartup.getInstance();
        if (appStartup.getSenderId() == null) {
            appStartup.init(context);
        }
        return appStartup.isPushEnabled();
    }

    public static void scheduleRegistration(Context context, String token) {
        LogHelper.logDebug(TAG, "Starting notification registration");
        try {
            ComponentName componentName = new ComponentName(context, NotificationService.class);
            // A fixed job id means scheduling again while a registration job is pending replaces
            // that job. The 1 ms minimum latency and 1000 ms override deadline make it run almost
            // at once, whatever other conditions hold.
            JobInfo.Builder builder = new JobInfo.Builder(2000, componentName);
            builder.setMinimumLatency(1);
            builder.setOverrideDeadline(1000);
            // Without a token the job carries no extras, and registerForPush falls back to the
            // saved or Firebase token.
            if (token != null) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString(EXTRA_FCM_TOKEN, token);
                builder.setExtras(bundle);
            }
            JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                int result = scheduler.schedule(builder.build());
                LogHelper.logDebug(TAG, "schedule result = " + result);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this service instance, so calls enter one at a time, but the upload itself
     * completes later in its callback.
     */
    private synchronized void saveFcmToken(Context context, String fcmToken, final JobParameters params) {
        LogHelper.logDebug(TAG, "saving registration token");
        MainController.getInstance().startSlowRefresh(this);
        // Both callbacks end the job with no retry. A success response is cast to Boolean, and
        // only true counts as saved.
        ServerApi.forUser(null).registerPushToken(context, fcmToken, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                LogHelper.logDebug(TAG, "Failed saving FCM token");
                jobFinished(params, false);
            }

            @Override
            public void apiRequestSucceeded(Object response) {
                if (response != null && (Boolean) response) {
                    LogHelper.logDebug(TAG, "marking FCM token as saved, switching to occasional polling");
                }
                else {
                    LogHelper.logDebug(TAG, "Error saving FCM token");
                }
                jobFinished(params, false);
            }
        });
    }

    /**
     * Asks Firebase for the current token without blocking. On success the token is cached in
     * MainController and passed to handleRegistrationResult, and on failure the job ends.
     */
    private void fetchFirebaseToken(final JobParameters params) {
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                MainController.getInstance().setPushToken(token);
                                handleRegistrationResult(token, params);
                            } else {
                                jobFinished(params, false);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            });
        }
        catch (Exception e) {
            LogHelper.logError(TAG, "FirebaseInstanceId error", e);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogHelper.logDebug(TAG, "onStartJob");

        // Register on a background thread.
        new Thread(new Runnable() {
            public void run() {
                registerForPush(params);
            }
        }).start();

        // Returning true tells JobScheduler that the work continues on the thread above and will
        // end through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        LogHelper.logDebug(TAG, "onStopJob");
        // Returning false asks JobScheduler not to reschedule the job if the system stops it
        // early.
        return false;
    }
}
