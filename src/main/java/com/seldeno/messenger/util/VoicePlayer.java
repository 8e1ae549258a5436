package com.seldeno.messenger.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.SessionManager;

public class VoicePlayer implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    private MediaPlayer mediaPlayer = null;
    private HCAttachment attachment = null;
    private File tempFile = null;
    private FileInputStream tempStream = null;
    private final Handler handler = new Handler();

    private Runnable progressTicker = null;
    private int state = 0;
    private AudioManager audioManager = null;
    private AudioFocusRequest focusRequest = null;
    private boolean speakerphoneWasOn;

    private Runnable completionCallback;

    /**
     * Whether the progress ticker is stopped and not about to enter the playing state.
     * @return True indicating the progress ticker has been cleared up otherwise,  False is returned.
     */
    private boolean isProgressStopped() {
        return progressTicker == null;
    }

    public void releasePlayer()
    {
        if(mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            // The player will be recreated.
            mediaPlayer = null;
        }
    }

    private void release() {
        if (progressTicker != null) {
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }

        if (mediaPlayer != null) {
            try {
                // Reset will bring the player back to its Idle state.
                mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        state = 0;
        if (completionCallback != null) {
            completionCallback.run();
        }
        attachment = null;
        completionCallback = null;

        if (tempFile != null && tempFile.exists()) {
            String message = "Deleting temp: " + tempFile.getAbsolutePath();
            tempFile.delete();
        }
        tempFile = null;

        if (tempStream != null) {
            try {
                tempStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tempStream = null;
        }

        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } else {
                audioManager.abandonAudioFocus(this);
            }
            audioManager.setSpeakerphoneOn(speakerphoneWasOn);
            audioManager = null;
        }
    }

    private void initPlayer() {
        if(mediaPlayer == null) {
            // Create the MediaPlayer configured for speech playback.
            mediaPlayer = new MediaPlayer();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);

            // Register OnErrorListener to mediaplayer
            // which is called when an error occurs in the asynchronous operation.
            mediaPlayer.setOnErrorListener(this);

            mediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Initialize the voice player
     */
    public VoicePlayer() {
        initPlayer();
    }

    public HCAttachment getAttachment() {
        return attachment;
    }

    /**
     * The current voice message playback progress, the unit is milliseconds
     * @return >0 current progress (milliseconds) when the player is started or paused
     *        -1 indicates that the player is idle
     */
    public int getPosition() {
        if(mediaPlayer != null) {
            if(state == 3) {
                return mediaPlayer.getDuration();
            } else if(!isProgressStopped()) {
                return mediaPlayer.getCurrentPosition();
            }
        }

        // Idle
        return -1;
    }

    /**
     * Voice message playback progress
     * @return Number between 0 and 1, indicating the progress percentage, 1 represents full playback
     */
    public double getProgress() {
        if(mediaPlayer != null) {
            if(state == 3) {
                return 1;
            } else if(!isProgressStopped()) {
                return (double)mediaPlayer.getCurrentPosition() / (double)mediaPlayer.getDuration();
            }
        }

        // Idle
        return 0;
    }

    /**
     * Whether the player is busy
     * @return True while the player is playing or waiting to start playback
     */
    public boolean isPlaying() {
        return mediaPlayer != null && (mediaPlayer.isPlaying() || state == 1);
    }

    /**
     * Pause playing the voice message
     */
    public void pausePlayback() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback when there's an audio focus change for the voice message.
     * @param focusChange Audio focus state changed
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        String message = "onAudioFocusChange = " + focusChange;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // you get this when you regain focus. You can restart your playback
                if(state == 2) {
                    resumePlayback();
                }
                // Restore volume
                if(mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // you get this when you lose focus for an unknown duration. You should stop playback.
                if(state == 2) {
                    stopPlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // you get this when you're permitted to duck (i.e. lower volume ) but not pause. So here you can lower your volume and continue playing low
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // you get this when you lose focus for a short duration. You should pause the playback.
                pausePlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Play complete callback of the voice message
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        state = 3;
        if (completionCallback != null) {
            handler.post(completionCallback);
        }

        // Give the mediaplayer a moment to send the Playback complete message to the user interface。
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // a playback started since then keeps its player
                if (state == 3) {
                    release();
                }
            }
        }, 100);
    }

    /**
     * Called when there is a playback error for the voice message
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = "onError what = " + what + " - extra = " + extra;
        handler.post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
        return false;
    }

    /**
     * Play the voice message from the data stream
     * @param attachment Voice message meta information
     * @param source Voice message caching file, deleted when the data stream cannot be copied.
     * @param dataStream Voice message data stream
     * @param completionRunnable Invoked on playback progress and when playback ends.
     */
    public boolean play(Context context, HCAttachment attachment, File source, InputStream dataStream, Runnable completionRunnable) {
        stopPlayback();

        initPlayer();

        try {

            // Create a temporary file, which is deleted if the application exits.
            SessionManager dataStore = SessionManager.getCurrent();
            HCProfile profile = dataStore != null ? dataStore.getProfile() : null;
            File tempFile = File.createTempFile("temp_" + attachment.get_id(), ".mp3", context.getCacheDir());
            tempFile.deleteOnExit();

            // Copy the data stream to the temporary file and play it from there.
            if(new CachedFileManager(context, profile).copyStream(dataStream, tempFile)) {
                this.completionCallback = completionRunnable;

                // Play a temporary file
                tempStream = new FileInputStream(tempFile);
                mediaPlayer.setDataSource(tempStream.getFD());
                mediaPlayer.prepare();

                this.attachment = attachment;
                this.tempFile = tempFile;

                // When playing the voice message, you need to request audio focus to pause or stop other audio playback
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if(audioManager == null) {
                    release();
                    return false;
                }
                speakerphoneWasOn = audioManager.isSpeakerphoneOn();

                // Request audio focus for playback
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();

                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setOnAudioFocusChangeListener(VoicePlayer.this)
                            .build();

                    if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        release();
                        return false;
                    }
                } else {
                    // Request audio focus for playback
                    int result = audioManager.requestAudioFocus(VoicePlayer.this,
                            // Use the voice call stream.
                            AudioManager.STREAM_VOICE_CALL,
                            // Request audio focus for playback
                            AudioManager.AUDIOFOCUS_GAIN);

                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        release();
                        return false;
                    }
                }

                // Turn the speakerphone off during playback; the previous state is restored on release.
                audioManager.setSpeakerphoneOn(false);

                state = 1;

                progressTicker = new Runnable() {
                    @Override
                    public void run() {
                        if(state == 1) {
                            state = 2;
                            mediaPlayer.start();
                        }

                        if (completionCallback != null) {
                            completionCallback.run();
                        }

                        // Update it once every 100 milliseconds until playback is released
                        handler.postDelayed(progressTicker, 100);
                    }
                };

                // Start playback after a short delay.
                handler.postDelayed(progressTicker, 333);

                return true;
            } else {
                source.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();

            String error = String.format("Unable to play voice message: %s", e.getMessage());
            release();
        }

        return false;
    }

    /**
     * Continue playing the voice message
     */
    public void resumePlayback() {
        if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop playing, release the resources of the mediaplayer
     */
    public void stopPlayback() {
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        release();
    }
}
