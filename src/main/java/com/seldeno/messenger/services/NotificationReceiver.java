/*
 * Handles the reply, mark-read and archive buttons on message notifications.
 * createActionPendingIntent packs the message extras and the notification's tag and id into a
 * broadcast back to this receiver. onReceive drops messages that are not displayable or of an
 * unsupported type, and handleNotificationAction checks the user, message and thread and starts
 * the server calls. The notification is dismissed only after that succeeds. Every action first
 * marks the message read, and reply and archive then run their own request from the mark-read
 * callback, whatever its outcome.
 */
package com.seldeno.messenger.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.PagerUtils;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys that carry the notification's tag and id in the action intent, so the receiver
     * can cancel the right notification.
     */
    public static final String EXTRA_NOTIFY_TAG = "EXTRA_NOTIFY_TAG";
    public static final String EXTRA_NOTIFY_ID = "EXTRA_NOTIFY_ID";

    private static final String TAG = "NotificationReceiver";

    /**
     * Returns true once a recognised action has started its server request, not when that request
     * completes. Returns false on a missing user, message or thread id, a user not among the
     * signed-in accounts, an empty reply, or an unknown action.
     */
    private boolean handleNotificationAction(Context context, Intent intent, String action, Bundle extras) {
        final String userId = extras.getString("notified_user_id");
        final String messageId = extras.getString("message_id");
        final String threadId = extras.getString("thread_id");
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(messageId) || TextUtils.isEmpty(threadId) ||
                !ServerApi.getAuthUserIds().contains(userId)) {
            return false;
        }
        final ServerApi server = ServerApi.forUser(userId);
        ApiRequestCallback callback;
        if (action.equals("com.seldeno.messenger.intent.action.ACTION_REPLY")) {
            Bundle bundle = androidx.core.app.RemoteInput.getResultsFromIntent(intent);
            if (bundle == null) {
                return false;
            }
            CharSequence text = bundle.getCharSequence("REPLY_INPUT_KEY");
            if (TextUtils.isEmpty(text)) {
                return false;
            }
            // The reply text is sent from both callbacks, so the message goes out even if marking
            // it read fails.
            callback = new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    server.sendMessageToThread(context, threadId, text.toString(), false, null, null, null);
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                    server.sendMessageToThread(context, threadId, text.toString(), false, null, null, null);
                }
            };
        }
        else if (action.equals("com.seldeno.messenger.intent.action.ACTION_MARK_READ")) {
            // Mark-read needs no follow-up request, so it passes no callback.
            callback = null;
        }
        else if (action.equals("com.seldeno.messenger.intent.action.ACTION_ARCHIVE")) {
            callback = new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    server.setThreadIdArchived(context, threadId, true, null);
                }

                @Override
                public void apiRequestSucceeded(Object response) {
                    server.setThreadIdArchived(context, threadId, true, null);
                }
            };
        }
        else {
            return false;
        }
        // All three actions reach this call, and the callback chosen above chains the reply or
        // archive request after it.
        server.markMessageRead(context, messageId, callback);
        return true;
    }

    /**
     * Builds the broadcast for one notification action, or returns null if building it throws.
     * notifyId doubles as the request code. With FLAG_UPDATE_CURRENT, a second call for the same
     * action and id replaces the extras of the existing PendingIntent.
     */
    public static PendingIntent createActionPendingIntent(Context context, String action, Bundle extras,
                                                          String notifyTag, int notifyId) {
        try {
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction(action);
            intent.putExtras(extras);
            if (notifyTag != null) {
                intent.putExtra(EXTRA_NOTIFY_TAG, notifyTag);
            }
            intent.putExtra(EXTRA_NOTIFY_ID, notifyId);

            // The PendingIntent stays mutable so the system can attach the typed reply, which
            // handleNotificationAction reads back through RemoteInput.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+ requires an explicit mutability flag.
                return PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_MUTABLE);
            }
            else {
                return PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void cancelNotificationFromExtras(Context context, Bundle extras) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        String tag = extras.getString(EXTRA_NOTIFY_TAG);
        // getInt returns 0 if the id extra is missing.
        int id = extras.getInt(EXTRA_NOTIFY_ID);

        // If only the individual notification and its group summary remain, cancel the summary instead.
        String group = extras.getString("group_id");
        // Only untagged notifications that have a group id are checked. Example: group "g" has two
        // active notifications and one has the tapped id, so groupCount is 2 and the summary under
        // tag "g" and id 1 is cancelled in place of the tapped one.
        if (tag == null && group != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            int groupCount = 0;
            boolean hadIndividualNotification = false;
            StatusBarNotification[] notifications = nm.getActiveNotifications();
            for (StatusBarNotification sbn : notifications) {
                Notification n = sbn.getNotification();
                if (group.equals(n.getGroup())) {
                    ++groupCount;
                    if (sbn.getId() == id) {
                        hadIndividualNotification = true;
                    }
                }
            }
            if (groupCount == 2 && hadIndividualNotification) {
                // Assume we have the individual notification and the summary notification. Cancel
                // the summary notification.
                tag = group;
                id = 1;
            }
        }

        // Dismiss the notification from the status bar.
        nm.cancel(tag, id);
    }

    // BroadcastReceiver
    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logDebug(TAG, "onReceive: %s", intent);
        final String action = intent.getAction();
        if (action == null) {
            //failed to detect intent action type
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            // Failed to get the extra bundle.
            return;
        }

        // display_message arrives as a string, and Boolean.parseBoolean is true only for "true" in
        // any letter case, so a missing or malformed value drops the action.
        String messageType = extras.getString("type", "");
        boolean displayMessage = false;
        if (extras.containsKey("display_message")) {
            displayMessage = Boolean.parseBoolean(extras.getString("display_message"));
        }
        if (!PagerUtils.isEmptyOrPager(messageType) || !displayMessage) {
            // Only handle actions for displayable messages of a supported type.
            return;
        }
        // The notification is dismissed only when an action was actually started, so an invalid
        // tap leaves it in place.
        if (handleNotificationAction(context, intent, action, extras)) {
            cancelNotificationFromExtras(context, extras);
        }
    }
}
