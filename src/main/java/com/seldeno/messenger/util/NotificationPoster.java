/*
 * Turns an incoming push data Bundle into sound, vibration and a posted system notification.
 * onMessageReceived parses flags and counters. processMessage decides whether to fetch the full
 * message body first. postNotification then builds the notification, picks a channel, adds reply,
 * archive and mark-read actions and posts it, or only plays a sound when the thread is already
 * open. shouldSuppressSound applies Do Not Disturb and channel importance rules. The static
 * preferences field is assigned in processMessage and read later in postNotification, so messages
 * go through processMessage before the override checks run.
 */
package com.seldeno.messenger.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.seldeno.messenger.SeldeNoApplication;
import com.seldeno.messenger.BootStartActivity;
import com.seldeno.messenger.MainActivity;
import com.seldeno.messenger.services.NotificationReceiver;
import com.amsconnectapp.messenger.R;

import java.security.SecureRandom;

import unnamed.ActionDispatcher;
import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

public final class NotificationPoster {
    /**
     * Shared between calls. processMessage assigns it for every message, and postNotification
     * reads the override flags from it, so it is null until the first processMessage call.
     */
    private static SharedPreferences preferences;

    /**
     * Works in three stages. First it works out whether to play a custom or the default sound and
     * whether to vibrate. When disableSoundAndVibrate is set, it returns early with only a sound
     * or vibration. Otherwise it builds and posts a notification tagged by threadId.
     * simpleNotification is true only when the full message body was fetched, and it gates the
     * quick actions.
     */
    private static void postNotification(
            final Context ctx,
            final Bundle data,
            final SessionManager ds,
            String userId,
            boolean simpleNotification,
            boolean urgent,
            boolean pager,
            boolean emphatic,
            int badgeCount,
            String threadId,
            String messageId,
            boolean disableSoundAndVibrate,
            String title,
            String subText)
    {
        // Parse data bundle elements and assemble notification

        String imageId = data.getString("image_id");
        // Profile images for the large icon are always requested with kind "p".
        String imageType = "p";

        // Holds the bundle's "subtext" value, which is shown as the notification sub-text only
        // when non-empty.
        String displayPreview = data.getString("subtext");

        String sound = data.getString("sound");
        boolean soundInForeground = false;
        data.getString("group_id");
        // notifications are posted without a group
        final String groupId = null;

        // Boolean.parseBoolean accepts only "true" in any letter case, so a missing or malformed
        // value leaves the flag false. The vibrate flag below follows the same rule.
        if (data.containsKey("sound_in_foreground")) {
            String str = data.getString("sound_in_foreground");
            soundInForeground = Boolean.parseBoolean(str);
        }

        boolean vibrate = false;
        if (data.containsKey("vibrate")) {
            String str = data.getString("vibrate");
            vibrate = Boolean.parseBoolean(str);
        }

        final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        final boolean normalRinger = (audioManager != null) && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        final boolean silentRinger = (audioManager != null) && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);

        boolean playDefaultAndroidSound = false;
        boolean playCustomAndroidSound = false;
        // In the foreground a sound plays only for urgent messages, or when the sender asked for
        // foreground sound and the ringer is in normal mode. In the background any playable sound
        // plays, and the literal "default" also selects the system default sound.
        if (((SeldeNoApplication) ctx.getApplicationContext()).getResumed()) {
            // app is in foreground
            playCustomAndroidSound = (urgent || (soundInForeground && normalRinger)) && isPlayableSound(sound);
        } else {
            // app is in background
            if (isPlayableSound(sound)) {
                if (sound.equals("default")) {
                    playCustomAndroidSound = true;
                    playDefaultAndroidSound = true;
                } else {
                    playCustomAndroidSound = true;
                }
            }
        }

        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Suppression is only checked for messages to an already-open thread. Other messages keep
        // the flags computed above.
        if ((notificationManager != null) && disableSoundAndVibrate) {
            // Suppress sound/etc for notifications if DND is enabled.
            if (shouldSuppressSound(ctx, notificationManager, urgent, pager)) {
                playCustomAndroidSound = false;
                playDefaultAndroidSound = false;
                vibrate = false;
            }
        }

        // For a thread the user is viewing, no notification is posted: the sound and a vibration
        // are played directly, and the method returns either way. A silent ringer cancels
        // vibration, and with neither sound nor vibration left it returns at once.
        if (disableSoundAndVibrate) {
            if (silentRinger) {
                vibrate = false;
            }

            if (playCustomAndroidSound) {
                if (sound.equals("default")) {
                    RingtoneUtils.playDefaultRingtone(ctx);
                } else {
                    playSound(ctx, ResourceNames.baseName(sound));
                }
            } else if (!vibrate) {
                return;
            }

            if (vibrate) {
                vibrateDevice(ctx);
            }

            return;
        }
        Bitmap image = null;

        // Select the correct channel
        final String channelId;
        // Urgent messages use a separate channel while an interruption filter stricter than
        // INTERRUPTION_FILTER_ALL is active, such as Priority only or Alarms only. Otherwise
        // urgent, pager and default messages each map to their own channel.
        if (urgent) {
            if (notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) {
                channelId = "com.seldeno.messenger.extra";
            } else {
                channelId = "com.seldeno.messenger.urgent";
            }
        } else if (pager) {
            channelId = "com.seldeno.messenger.pager";
        } else {
            channelId = "com.seldeno.messenger.default";
        }

        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId);

        b.setSmallIcon(com.amsconnectapp.messenger.R.drawable.ic_stat_status_logo_notify_lo);
        b.setContentTitle((title == null || title.isEmpty()) ? ctx.getString(R.string.app_name) : title);
        b.setContentText(subText);

        if ((displayPreview != null) && (!displayPreview.isEmpty())) {
            b.setSubText(displayPreview);
        }

        if (badgeCount > 0) {
            b.setNumber(badgeCount);
        }

        b.setAutoCancel(true);
        // the ticker shows the title, or the content when there is no title
        if ((title != null) && !title.isEmpty()) {
            b.setTicker(title);
        } else {
            b.setTicker(subText);
        }
        b.setPriority(urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        b.setShowWhen(true);

        // The bundle's image_id gets the "_profile.png" suffix, so "abc" becomes
        // "abc_profile.png", and it is loaded at the platform's large-icon size. Without a
        // session, an id or a loaded bitmap, the launcher icon is used instead.
        if (!TextUtils.isEmpty(imageId) && ds != null) {
            imageId += "_profile.png";

            final int bigw = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_width);
            final int bigh = (int) ctx.getResources().getDimension(android.R.dimen.notification_large_icon_height);
            final ImageLoader imgLdr = new ImageLoader(ctx, ds.getProfile());
            image = imgLdr.loadBitmap(imageType, imageId /* path */, bigw, bigh);
        }

        if (image == null) {
            image = BitmapFactory.decodeResource(ctx.getResources(), com.amsconnectapp.messenger.R.mipmap.ic_launcher);
        }

        if (image != null) {
            b.setLargeIcon(image);
        }

        // A failure while building the tap intent is only logged, so the notification is still
        // posted, just without a content action.
        try {
            final PendingIntent pi = BootStartActivity.companion.createReloadPendingIntent(ctx, data);
            b.setContentIntent(pi);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Before Android O, sound, vibration and lights are set on each notification. From O on
        // they come from the channel chosen above, so this block is skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Use defaults and prioritize Pager chirp
            int defaults = 0;
            boolean playSound = playCustomAndroidSound || playDefaultAndroidSound;
            boolean hasVibrate = vibrate;

            if (silentRinger) {
                hasVibrate = false;
            }

            // When the pager_chirp sound plays with vibration, a fixed pattern replaces the
            // default vibration: no delay, then 2000 ms of vibration. DEFAULT_VIBRATE is therefore
            // not also added.
            if (hasVibrate && playSound && ResourceNames.baseName(sound).equals("pager_chirp")) {
                b.setVibrate(new long[]{0, 2000});
                hasVibrate = false;
            }

            if (hasVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            } else {
                defaults |= Notification.DEFAULT_LIGHTS;
            }

            // The default sound takes precedence over a custom one. A custom sound is attached
            // only when its name resolves to a URI.
            if (playDefaultAndroidSound) {
                defaults |= Notification.DEFAULT_SOUND;
            } else if (playSound) {
                final Uri ringtoneUri = ResourceNames.soundUri(ctx, sound);
                if (ringtoneUri != null) {
                    b.setSound(ringtoneUri);
                }
            }

            b.setDefaults(defaults);
        }

        if (notificationManager != null) {
            // Using the thread id as the tag with a fixed id of 2 means a new notification for the
            // same thread replaces the previous one, while different threads stay separate. A null
            // thread id shares one slot.
            String notifyTag = threadId;
            int notifyId = 2;

            if ((groupId != null) && (!groupId.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notifyTag = null;
                notifyId = nextNotificationId(ctx);
            }

            LogHelper.logDebug("NotificationProducer", "notifyTag = %s / notifyId = %d / groupId = %s", notifyTag, notifyId, groupId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String notificationType = data.getString("type", "");

                boolean displayArchiveAction = false;
                boolean displayReplyAction = false;
                boolean displayMarkReadAction = false;

                String actions = data.getString("actions", "");

                // Quick actions need the full body to have been fetched, a plain or pager type,
                // and both ids. The actions string is matched by substring, so "reply,read" adds
                // Reply and Mark read but not Archive.
                if ((PagerUtils.isEmptyOrPager(notificationType)) && simpleNotification && (messageId != null) && (!messageId.isEmpty()) && (threadId != null) && (!threadId.isEmpty())) {
                    displayArchiveAction = actions.contains("archive");
                    displayReplyAction = actions.contains("reply");
                    displayMarkReadAction = actions.contains("read");
                }

                // Actions are added in reply, archive, mark-read order. If building one throws,
                // the rest are skipped and the notification is still posted with those already
                // added.
                try {
                    if (displayReplyAction) {
                        // The typed reply text comes back under the "REPLY_INPUT_KEY" key of the
                        // RemoteInput results.
                        final RemoteInput rem = new RemoteInput.Builder("REPLY_INPUT_KEY")
                                .setLabel(ctx.getString(com.amsconnectapp.messenger.R.string.notification_action_reply))
                                .build();

                        // Each action intent carries the original bundle plus this notification's
                        // tag and id.
                        final PendingIntent pi = NotificationReceiver.createActionPendingIntent(ctx,
                                "com.seldeno.messenger.intent.action.ACTION_REPLY", data, notifyTag, notifyId);

                        b.addAction(new NotificationCompat.Action.Builder(
                                com.amsconnectapp.messenger.R.drawable.ic_reply_black_24dp,
                                ctx.getString(com.amsconnectapp.messenger.R.string.notification_action_reply),
                                pi)
                                .addRemoteInput(rem).build());
                    }

                    if (displayArchiveAction) {
                        final PendingIntent pi = NotificationReceiver.createActionPendingIntent(ctx,
                                "com.seldeno.messenger.intent.action.ACTION_ARCHIVE",
                                data, notifyTag, notifyId);

                        b.addAction(com.amsconnectapp.messenger.R.drawable.ic_archive_black_24dp,
                                ctx.getString(com.amsconnectapp.messenger.R.string.notification_action_archive), pi);
                    }

                    if (displayMarkReadAction) {
                        final PendingIntent pi = NotificationReceiver.createActionPendingIntent(ctx,
                                "com.seldeno.messenger.intent.action.ACTION_MARK_READ",
                                data, notifyTag, notifyId);

                        b.addAction(com.amsconnectapp.messenger.R.drawable.ic_markunread_black_24dp,
                                ctx.getString(com.amsconnectapp.messenger.R.string.notification_action_mark_read), pi);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            if ((groupId != null) && (!groupId.isEmpty()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                // Post the notification itself, then a group summary
                b.setGroup(groupId);
                notificationManager.notify(notifyTag, notifyId, b.build());

                // now the "summary"
                NotificationCompat.Builder gb = new NotificationCompat.Builder(ctx, channelId);

                gb.setSmallIcon(com.amsconnectapp.messenger.R.drawable.ic_stat_status_logo_notify_lo);

                gb.setGroup(groupId);

                gb.setGroupSummary(true);
                gb.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

                notificationManager.notify(null, 1, gb.build());
            } else {
                // Decides whether this notification may break through silent mode or DnD. The
                // branches are tested in order, so an urgent, non-emphatic pager message uses the
                // urgent setting. Each override needs its preference to be set and either a
                // non-normal ringer or an active interruption filter.
                boolean overrideDnD = false;

                AudioManager audioManager1 = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                int volumeLevel = audioManager1.getRingerMode();

                if (urgent && !emphatic) {

                    // Called with the shared preferences before the matching flag is read from
                    // them.
                    if (ds != null) {
                        ds.overridesPeerToPeer(preferences);
                    }

                    overrideDnD = preferences.getBoolean("OVERRIDE_URGENT_MESSAGING", false)
                            && ((volumeLevel != AudioManager.RINGER_MODE_NORMAL) || (notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL));
                } else if (pager) {
                    if (ds != null) {
                        ds.overridesPagerIntegration(preferences);
                    }

                    overrideDnD = preferences.getBoolean("OVERRIDE_PI_MESSAGING", false)
                            && ((volumeLevel != AudioManager.RINGER_MODE_NORMAL) || (notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL));
                } else if (emphatic && urgent) {
                    if (ds != null) {
                        ds.overridesBroadcastMessages(preferences);
                    }

                    overrideDnD = preferences.getBoolean("OVERRIDE_BROADCAST_MESSAGING", false)
                            && ((volumeLevel != AudioManager.RINGER_MODE_NORMAL) || (notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL));
                }

                // To override, the notification is posted silently: on a high-importance channel
                // from O on, or with no sound before O. The sound is then played directly with
                // playRingtoneLoud instead of through the notification.
                if (overrideDnD) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Re-creating a channel that already exists with this id leaves a single
                        // channel, so this can run on every override.
                        final NotificationChannel n = new NotificationChannel("SILENT_DND", "Override Silent and DND", NotificationManager.IMPORTANCE_HIGH);
                        n.setDescription("Override Silent and DND");
                        n.setSound(null, null);
                        n.enableLights(false);
                        n.setLightColor(Color.BLUE);
                        n.enableVibration(false);

                        notificationManager.createNotificationChannel(n);
                        b.setChannelId("SILENT_DND");
                    } else {
                        b.setSound(null);
                    }

                    // The thread id also serves as the group key, bundling the notifications of
                    // one thread.
                    b.setGroup(notifyTag);

                    notificationManager.notify(notifyTag, notifyId, b.build());

                    // play the sound directly, falling back to the default notification sound
                    final Uri soundUri = ResourceNames.soundUri(ctx, sound);
                    RingtoneUtils.playRingtoneLoud(ctx, (soundUri != null) ? soundUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    b.setGroup(notifyTag);
                    notificationManager.notify(notifyTag, notifyId, b.build());
                }
            }
        }
    }

    /**
     * A single 300 ms vibration, used only on the open-thread path where no notification carries
     * vibration. Failures from the vibrator service are logged and ignored.
     */
    private static void vibrateDevice(final Context ctx) {
        final Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for a fixed time period (no repeat)
        if (vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(300);
                }
            } catch (final Exception ex) {
                LogHelper.logError("NotificationProducer", "vibrate failed", ex);
            }
        }
    }

    /**
     * Resolves the sound name to a URI and falls back to the default ringtone when it cannot be
     * resolved, so a sound is always attempted.
     */
    private static void playSound(final Context context, final String soundFile) {
        final Uri ringtoneUri = ResourceNames.soundUri(context, soundFile);

        if (ringtoneUri != null) {
            RingtoneUtils.playRingtone(context, ringtoneUri);
        } else {
            RingtoneUtils.playDefaultRingtone(context);
        }
    }

    /**
     * Persists a counter under last_unique_id. With nothing stored, the first id is 1001, then
     * 1002 and so on. When the increment reaches Integer.MAX_VALUE, for example from a stored
     * MAX_VALUE - 1, the counter restarts at 1001, keeping ids clear of the fixed ids 1 and 2.
     * apply() updates the in-memory value at once, so the next call sees it before the disk write
     * ends.
     */
    private static int nextNotificationId(final Context ctx) {
        final SharedPreferences preferences = PreferenceHelper.getPreferences(ctx);
        int notificationId = preferences.getInt("last_unique_id", 1000);

        // Take the next id, but if we wrap it, start again at 1001
        notificationId++;

        if (notificationId == Integer.MAX_VALUE) {
            notificationId = 1001;
        }

        preferences.edit().putInt("last_unique_id", notificationId).apply();

        return notificationId;
    }

    /**
     * A null sound never plays. Otherwise the sound is playable unless its ResourceNames.baseName
     * matches that of "mute.m4a".
     */
    private static boolean isPlayableSound(final String sound) {
        return (sound != null) && (!ResourceNames.baseName(sound).equals(ResourceNames.baseName("mute.m4a")));
    }

    /**
     * Entry point for a push payload. It finds the session of the notified user, updates that
     * session's counters, and parses the urgent, pager, broadcast and count values before handing
     * off to processMessage. An empty or unknown user id leaves ds null, and the rest still runs.
     */
    public static void onMessageReceived(final Context ctx, final Bundle data) {
        if (data == null) {
            LogHelper.logDebug("NotificationProducer", "onMsgReceived: null data");
            return;
        }
        final String toUserId = data.getString("notified_user_id", "");
        final SessionManager ds = SessionManager.get(toUserId);

        if (ds != null) {
            ds.updateCountersFromBundle(data);
        }

        boolean msgIsUrgent = false;

        if (data.containsKey("urgent")) {
            final String str = data.getString("urgent");
            msgIsUrgent = Boolean.parseBoolean(str);
        }

        boolean msgIsPager = false;

        if (data.containsKey("pager")) {
            final String str = data.getString("pager");
            msgIsPager = Boolean.parseBoolean(str);
        }

        boolean isBroadcast = false;

        // thread_type is compared ignoring case, so "Broadcast" also marks the message as
        // broadcast. The flag is passed on as postNotification's emphatic flag.
        if (data.containsKey("thread_type") && data.getString("thread_type").equalsIgnoreCase("broadcast")) {
            isBroadcast = true;
        }

        int messageCount = 0;
        // The badge is updated only when count parses. A non-numeric value is logged, and
        // messageCount stays 0, so no number is shown on the notification.
        if (data.containsKey("count")) {
            final String countS = data.getString("count");
            if (countS != null && !countS.isEmpty()) {
                try {
                    messageCount = Integer.parseInt(countS);
                    ThemeUtils.setBadgeCount(ctx, messageCount);
                } catch (final NumberFormatException ex) {
                    LogHelper.logError("NotificationProducer", "could not parse count: %s", ex, countS);
                }
            }
        }

        // Payloads without a type trigger a background load for the session. A type of "pager"
        // forces pager handling even when the pager flag was false.
        if (!data.containsKey("type")) {
            if (ds != null) {
                MainController.getInstance().backgroundLoad(ctx, ds);
            }
        } else {
            if ("pager".equals(data.getString("type"))) {
                // this is a pager "message"
                msgIsPager = true;
            }
        }

        processMessage(ctx, data, ds, toUserId, msgIsUrgent, msgIsPager, isBroadcast, messageCount);
    }

    /**
     * Assigns the shared preferences first, then drops messages with no text. If the thread is
     * open, sound and vibration are handled without a notification. Otherwise, when a preview is
     * allowed and the user is signed in, the full body is fetched. On success it is posted with
     * the summary text as the title and the body as the content; on failure or an empty body, the
     * summary becomes the content.
     */
    private static void processMessage(
            final Context ctx,
            final Bundle data,
            final SessionManager ds,
            String toUserId,
            boolean msgIsUrgent,
            boolean msgIsPager,
            boolean isBroadcast,
            int messageCount
    ) {
        final String message = data.getString("message");

        preferences = PreferenceHelper.getPreferences(ctx);

        if (TextUtils.isEmpty(message)) {
            return;
        }

        String threadId = data.getString("thread_id");
        String messageId = data.getString("message_id");
        String type = data.getString("type", "");

        boolean displayPreview = false;
        if (data.containsKey("display_message")) {
            displayPreview = Boolean.parseBoolean(data.getString("display_message")) ;
        }
        // Only plain or pager messages with a thread id can count as belonging to the open thread.
        boolean disableSoundAndVibrate = false;
        if ((PagerUtils.isEmptyOrPager(type)) && (threadId != null) && (!threadId.isEmpty())) {
            disableSoundAndVibrate = ActionDispatcher.getInstance().isThreadActive(threadId);
        }
        if (!disableSoundAndVibrate && PagerUtils.isEmptyOrPager(type) && (messageId != null) && (!messageId.isEmpty()) && displayPreview && ServerApi.getAuthUserIds().contains(toUserId)) {
            // Try to get the message itself
            ServerApi.forUser(null).fetchMessageContent(ctx, toUserId, messageId, new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception error) {
                    // If the operation failed we will just post the summary one
                    postNotification(ctx, data, ds, toUserId, false, msgIsUrgent, msgIsPager, isBroadcast, messageCount, threadId, messageId, false, null, message);
                }

                @Override
                public void apiRequestSucceeded(Object o) {
                    String body = (String) o;
                    if (!TextUtils.isEmpty(body)) {
                        postNotification(ctx, data, ds, toUserId, true, msgIsUrgent, msgIsPager, isBroadcast, messageCount, threadId, messageId, false, message, body);
                    } else {
                        // If the body is empty fall back to just posting the basic notification
                        postNotification(ctx, data, ds, toUserId, false, msgIsUrgent, msgIsPager, isBroadcast, messageCount, threadId, messageId, false, null, message);
                    }
                }
            });
        } else {
            postNotification(ctx, data, ds, toUserId, false, msgIsUrgent, msgIsPager, isBroadcast, messageCount, threadId, messageId, disableSoundAndVibrate, null, message);
        }
    }

    /**
     * Posts a standalone notification on the default channel that opens MainActivity in a fresh
     * task. The fixed id 1 with no tag makes each call replace the previous one, and any failure
     * is printed and swallowed.
     */
    public static void showSimpleNotification(Context context, String title, String text) {
        try {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent onClick = new Intent(context, MainActivity.class);
            onClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not rewrite an intent held by another notification.
            SecureRandom secureRandom = new SecureRandom();
            byte[] randomBytes = new byte[16];
            secureRandom.nextBytes(randomBytes);
            PendingIntent pi;
            // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getActivity(context,
                        secureRandom.nextInt(), onClick, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pi = PendingIntent.getActivity(context,
                        secureRandom.nextInt(), onClick, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.seldeno.messenger.default");

            b.setSmallIcon(com.amsconnectapp.messenger.R.drawable.ic_stat_status_logo_notify_lo);
            b.setContentTitle((title == null || title.isEmpty()) ? context.getString(R.string.app_name) : title);
            b.setContentText(text);
            b.setAutoCancel(true);
            // the ticker shows the title, or the content when there is no title
            if ((title != null) && !title.isEmpty()) {
                b.setTicker(title);
            } else {
                b.setTicker(text);
            }
            b.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            b.setShowWhen(true);
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            b.setContentIntent(pi);
            notificationManager.notify(1, b.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when sound should be suppressed. That happens when notifications are disabled
     * for the app, when the matching channel has MIN or LOW importance (the app's importance on N
     * before O), or when an interruption filter stricter than ALL is active. From N on, the one
     * exception is a Priority-only filter on a channel that can bypass DnD. For example, filter
     * PRIORITY with canBypassDnd true returns false, while ALARMS or NONE return true.
     */
    private static boolean shouldSuppressSound(final Context ctx, final NotificationManager nm, final boolean urgent, final boolean pager) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ctx);

        // If notifications are completely disabled for this app, then obviously no sound will be enabled
        if (!notificationManagerCompat.areNotificationsEnabled()) { return true; }

        int filter = nm.getCurrentInterruptionFilter();

        // Check for DND
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int importance;
            boolean bypassesDnd;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String channelId;
                if (urgent) {
                    channelId = "com.seldeno.messenger.urgent";
                } else if (pager) {
                    channelId = "com.seldeno.messenger.pager";
                } else {
                    channelId = "com.seldeno.messenger.default";
                }

                // If the channel has not been created, the app-wide importance is used and bypass
                // is taken as off.
                NotificationChannel nc = nm.getNotificationChannel(channelId);
                if (nc != null) {
                    importance = nc.getImportance();
                    bypassesDnd = nc.canBypassDnd();
                } else {
                    importance = nm.getImportance();
                    bypassesDnd = false;
                }
            } else {
                importance = nm.getImportance();
                bypassesDnd = false;
            }

            LogHelper.logDebug("disableSoundAndVibrate", "filter = %d, importance = %d, bypass = %b", filter, importance, bypassesDnd);

            if ((importance == NotificationManager.IMPORTANCE_MIN) || (importance == NotificationManager.IMPORTANCE_LOW)) { return true; }

            if ((filter > NotificationManager.INTERRUPTION_FILTER_ALL) && ((filter != NotificationManager.INTERRUPTION_FILTER_PRIORITY) || !bypassesDnd)) {
                return true;
            }
        } else {
            // prior to N can just use the sledge hammer
            LogHelper.logDebug("disableSoundAndVibrate", "filter = %d", filter);
            if (filter > NotificationManager.INTERRUPTION_FILTER_ALL) { return true; }
        }

        return false;
    }
}
