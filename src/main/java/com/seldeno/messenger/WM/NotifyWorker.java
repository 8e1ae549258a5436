package com.seldeno.messenger.WM;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.NotificationPoster;
import com.amsconnectapp.messenger.R;

/**
 * The weekly update reminder: MainActivity schedules it (tag "NOTIFICATION REMINDER") when an in-app
 * update was put off, and cancels it once the update is installed. Each run posts a notification that
 * opens the app, where the update flow starts again.
 */
public class NotifyWorker extends Worker {

    private static final String TAG = "NotifyWorker";

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        LogHelper.logDebug(TAG, "doWork");
        Context context = getApplicationContext();
        NotificationPoster.showSimpleNotification(context,
                context.getString(R.string.update_reminder_title),
                context.getString(R.string.update_reminder_text));
        return Result.success();
    }
}
