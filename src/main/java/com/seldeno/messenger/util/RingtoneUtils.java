/*
 * Handles notification sounds in two ways: it copies the sound files bundled under the assets
 * folder Notifications into the app's external media storage, and it plays a ringtone Uri either
 * as a normal notification or as a loud alarm. The copy runs in an AsyncTask. doInBackground
 * writes the files not yet present and returns their paths, and onPostExecute asks the media
 * scanner to index those paths.
 */
package com.seldeno.messenger.util;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RingtoneUtils {

    public static void copyNotificationSounds(Context context) {
        // Returns at once; the copying happens on a background thread.
        new CopyNotificationSoundsTask(context).execute();
    }

    static class CopyNotificationSoundsTask extends AsyncTask<Void, Void, String[]> {
        /**
         * Held weakly so a pending task does not keep an Activity alive; both phases return early
         * if the context has been collected.
         */
        private final WeakReference<Context> contextRef;

        CopyNotificationSoundsTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected String[] doInBackground(Void... args) {
            Context context = contextRef.get();
            if (context == null)
                return null;

            File[] dirs = context.getExternalMediaDirs();
            // Only dirs[0] is used; with no directories, nothing is copied.
            if (dirs.length == 0)
                return null;

            File notificationsDir = new File(dirs[0], "Notifications");
            //noinspection ResultOfMethodCallIgnored
            notificationsDir.mkdirs();

            ArrayList<String> copiedFiles = new ArrayList<>();
        
            try {
                
            String[] files = context.getAssets().list("Notifications");
            if (files == null) 
                return null;
            
            for (String fileName : files) {
                String assetName = "Notifications" + File.separator + fileName;
                File outputFile = new File(notificationsDir, fileName);
                // Existing files are left untouched, so repeated runs only copy the sounds missing
                // from the folder.
                if (outputFile.exists())
                    continue;
                
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    try (InputStream inputStream = context.getAssets().open(assetName)) {
                        AppInfo.copyStream(inputStream, outputStream);
                        copiedFiles.add(outputFile.toString());
                    }
                } catch (IOException e) {
                    // After a failed copy, the partial file is deleted so the exists check above
                    // does not skip it on the next run.
                    LogHelper.logError("RingtoneUtils", "failed to copy sound" + fileName, e);
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                }
            }
            } catch (IOException e) {
                // Only listing the asset folder can land here, since per-file errors are caught
                // inside the loop; copiedFiles is then empty and null is returned.
                LogHelper.logError("RingtoneUtils", "failed to copy sounds", e);
            }

            // Null instead of an empty array tells onPostExecute there is nothing to scan.
            return copiedFiles.size() > 0 ? copiedFiles.toArray(new String[0]) : null;
        }

        @Override
        protected void onPostExecute(String[] copiedFiles) {
            super.onPostExecute(copiedFiles);
            Context context = contextRef.get();
            if (copiedFiles == null || context == null) {
                return;
            }

            MediaScannerConnection
                    .scanFile(context, copiedFiles, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            LogHelper.logDebug("RingtoneUtils", "onScanCompleted: " + path);
                        }
                    });
        }
    }

    public static void playRingtoneLoud(Context context, Uri ringToneUri) {
        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without notification policy (Do Not Disturb) access, the method plays nothing and
            // returns.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                return;
            }

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // The alarm stream is forced to level 6 before playing. The level read above is
            // written back 5000 ms later on the main looper, however long the sound actually
            // lasts.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);

            // Alarm usage routes playback to the alarm stream whose volume was just raised.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            Ringtone r = RingtoneManager.getRingtone(context, ringToneUri);
            r.setAudioAttributes(audioAttributes);
            r.play();

            // restore the previous volume after 5 seconds
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                }
            }, 5000);
        } catch (Exception e) {
            // Any exception is printed and not rethrown.
            e.printStackTrace();
        }
    }


    public static void playDefaultRingtone(Context context) {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        playRingtone(context, ringtoneUri);
    }

    public static void playRingtone(Context context, Uri ringToneUri) {
        try {

            // Plays once with notification usage, so the current notification volume applies;
            // errors are printed and ignored.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            Ringtone r = RingtoneManager.getRingtone(context, ringToneUri);
            r.setAudioAttributes(audioAttributes);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
