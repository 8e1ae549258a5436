/*
 * Restores a profile's saved data store from disk in the background and flushes cached data
 * through scheduled jobs. loadCache reads the cached JSON off the main thread and restores it into
 * the SessionManager, deleting the cache if reading throws. schedule queues a flush of every cache
 * under job id 1000, while scheduleForProfile queues one that carries a profile id. onStartJob
 * reads that id and runs ProfileCleanupTask, which flushes that profile or all profiles. Each
 * completion is reported through CompletionListener, with false when nothing was restored or
 * flushed.
 */
package com.seldeno.messenger.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PersistableBundle;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.DataStoreCache;
import com.seldeno.messenger.util.LogHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import unnamed.SessionManager;

/**
 * Used to load cached data store data in the background and also to schedule flushing cached data
 * when it is no longer valid.
 */

public class DataStoreService extends JobService {

    public interface CompletionListener {
        void onCompleted(boolean status);
    }

    /**
     * Cancels only the flush-all job; per-profile jobs under their own ids stay scheduled.
     */
    public static void cancelScheduled(Context context) {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null)
            return;
        jobScheduler.cancel(1000);
    }

    /**
     * Returns at once; the listener is called later on the main thread, and only if it is not
     * null.
     */
    public static void loadCache(Context context, HCProfile profile, SessionManager store, CompletionListener listener) {
        new CacheLoadTask(context, profile, store, listener).execute();
    }

    public static void schedule(Context context, long minLatency) {
        ComponentName componentName = new ComponentName(context, DataStoreService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1000, componentName);
        // Latency is at least 1 ms and the deadline is 1000 ms after minLatency. For example,
        // minLatency 0 gives 1 and 1000, and minLatency 5000 gives 5000 and 6000. Scheduling again
        // under the same id replaces the pending flush.
        builder.setMinimumLatency(Math.max(1, minLatency));
        builder.setOverrideDeadline(minLatency + 1000);

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            int resultCode = jobScheduler.schedule(builder.build());
            LogHelper.logDebug("DataStoreService", "schedule result = " + resultCode);
        }
    }

    public static void scheduleForProfile(Context context, SessionManager store, long minLatency) {
        ComponentName componentName = new ComponentName(context, DataStoreService.class);
        // a job of its own for each profile, apart from the flush of all caches (1000), so that none replaces another
        JobInfo.Builder builder = new JobInfo.Builder(store.getProfileId().hashCode(), componentName);
        builder.setMinimumLatency(Math.max(1, minLatency));
        builder.setOverrideDeadline(minLatency + 1000);

        // pass profile id so that only this profile's cache is flushed
        PersistableBundle extras = new PersistableBundle();
        extras.putString("EXTRA_PROFILE_ID", store.getProfileId());
        builder.setExtras(extras);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            int resultCode = jobScheduler.schedule(builder.build());
            LogHelper.logDebug("DataStoreService", "schedule result = " + resultCode);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogHelper.logDebug("DataStoreService", "onStartJob");

        PersistableBundle extras = params.getExtras();
        // Jobs from schedule() set no extras, so they carry no profile id.
        String profileId = extras.getString("EXTRA_PROFILE_ID"); // all caches are flushed if null

        new ProfileCleanupTask(this, profileId, new CompletionListener() {
            @Override
            public void onCompleted(boolean status) {
                LogHelper.logDebug("DataStoreService", "onCompleted, status = " + status);
                jobFinished(params, false);
            }
        }).execute();

        // True keeps the job running until jobFinished is called from the task's listener; the job
        // is not rescheduled.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogHelper.logDebug("DataStoreService", "onStopJob");
        // A stopped flush is not rescheduled.
        return false;
    }

    private static class CacheLoadTask extends AsyncTask<Void, Void, JSONObject> {

        private final HCProfile profile;
        private final SessionManager store;
        private final CompletionListener listener;
        /**
         * Held weakly so the task does not keep the context alive; a cleared reference makes the
         * load return null.
         */
        private final WeakReference<Context> contextRef;

        CacheLoadTask(Context context, HCProfile profile, SessionManager store, CompletionListener listener) {
            contextRef = new WeakReference<>(context);
            this.profile = profile;
            this.store = store;
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            JSONObject root = null;
            try {
                // Runs on a background thread. A RuntimeException from the load is treated as an
                // unreadable cache, which is deleted so the next load finds none.
                root = DataStoreCache.load(context, profile);
            } catch (RuntimeException e) {
                LogHelper.logError("DataStoreService", "error loading data store cache! clearing...", e);
                DataStoreCache.delete(context, profile);
                return null;
            }
            return root;
        }

        @Override
        protected void onPostExecute(JSONObject root) {
            super.onPostExecute(root);

            boolean status = false;
            if (root != null) {
                LogHelper.logDebug("DataStoreService", "loading data store from cache...");
                // Restoring runs on the main thread; status stays false when nothing was loaded or
                // restoreFromJson reports failure.
                status = store.restoreFromJson(contextRef.get(), root);
            }

            if (listener != null)
                listener.onCompleted(status);
        }
    }

    private static class ProfileCleanupTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Null means every profile's cache is flushed.
         */
        private final String profileId;
        private final CompletionListener listener;
        private final WeakReference<Context> contextRef;

        ProfileCleanupTask(Context context, String profileId, CompletionListener listener) {
            contextRef = new WeakReference<>(context);
            this.profileId = profileId;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context == null) {
                return false;
            }
            boolean status = false;
            if (profileId != null) {
                // A profile with no SessionManager found is not flushed, and the result is false.
                SessionManager store = SessionManager.get(profileId);
                if (store != null) {
                    status = DataStoreCache.flush(context, store);
                }
            } else {
                // flushAll returns nothing here, so this branch always reports true.
                DataStoreCache.flushAll(context);
                status = true;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (listener != null)
                listener.onCompleted(status);
        }
    }
}
