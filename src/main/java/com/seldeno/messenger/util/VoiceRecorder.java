/*
 * Records microphone audio to a temporary .m4a file in the cache directory as AAC, 16 kHz mono.
 * startRecording creates and starts a MediaRecorder and schedules a repeating Runnable on a
 * Handler. stopRecording cancels that Runnable, releases the recorder and runs the caller's
 * callback once more. discard stops recording and deletes the file, and any error or info event
 * from the recorder triggers discard.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

public class VoiceRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private final Context context;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the recorder, and that thread must have one.
     */
    private final Handler handler = new Handler();

    private MediaRecorder recorder;
    private File outputFile;
    private boolean recording;
    private long startTime;
    private long elapsedTime;
    private Runnable tickRunnable = null;
    private Runnable stopCallback;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    public void discard() {
        // important: we stop the recording before it is discarded
        stopRecording();
        if ( outputFile != null ) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
            outputFile = null;
        }
    }

    /**
     * While recording, the value is recomputed from the start time. After stopping, it returns
     * whatever the last call made during recording stored, or 0.
     */
    public long getElapsedTime() {
        if (isRecording()) {
            // still recording
            elapsedTime = System.currentTimeMillis() - startTime;
        }
        return elapsedTime;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The callback is replaced even when a recording is already running, and that case returns
     * true without starting anything. On failure the half-built recorder is released, the temp
     * file is deleted and false is returned, with recording still false.
     */
    public boolean startRecording(Runnable onStop) {
        stopCallback = onStop;
        if ( !isRecording() ) {
            try {
                outputFile = File.createTempFile("voice_message", ".m4a", context.getCacheDir());

                final MediaRecorder recorder = new MediaRecorder();
                this.recorder = recorder;
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioChannels(1);
                recorder.setOutputFile(outputFile.getPath());
                recorder.setOnErrorListener(this);
                recorder.setOnInfoListener(this);
                recorder.prepare();
                recorder.start();
            } catch( Exception ex ) {
                LogHelper.logError("VoiceMediaRecorder", "startRecording failure", ex);
                if (this.recorder != null) {
                    this.recorder.release();
                    this.recorder = null;
                }
                if (outputFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    outputFile.delete();
                    outputFile = null;
                }
                return false;
            }

            // runs the callback every 100 ms while recording
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    if ( VoiceRecorder.this.stopCallback != null ) {
                        VoiceRecorder.this.stopCallback.run();
                    }
                    // Re-posts itself, so it keeps running until stopRecording removes it.
                    handler.postDelayed(tickRunnable, 100);
                }
            };

            // The timer and the recording flag are only set after recorder.start succeeded.
            handler.postDelayed(tickRunnable, 1);

            startTime = System.currentTimeMillis();
            elapsedTime = 0;

            recording = true;


            return true;
        }
        return true;
    }

    public void stopRecording() {
        if ( isRecording() ) {
            // Ticks are removed before stopping, so the callback cannot fire again after the final
            // call below.
            if ( tickRunnable != null ) {
                handler.removeCallbacks(tickRunnable);
                tickRunnable = null;
            }

            try {
                // stop() can throw, for example when called right after start with no audio
                // captured. reset and release still run in finally, so the recorder is always
                // freed.
                recorder.stop();
            } catch( Exception ex ) {
                LogHelper.logError("VoiceMediaRecorder", "stopRecording failure", ex);
            } finally {
                recorder.reset();
                recorder.release();
            }
            recorder = null;
            recording = false;

            // The same Runnable used for ticks runs one last time and is then cleared, so a second
            // stop does nothing more.
            if ( stopCallback != null ) {
                stopCallback.run();
                stopCallback = null;
            }
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // If we hit an error shut down recording and discard the file
        discard();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Any info event also shuts down recording and discards the file
        discard( );
    }
}
