/*
 * Keeps one recorder with its output stream and path, and one player. startRecord opens the file
 * and starts an AMR recording into its descriptor. stopRecord and cancelRecord end it through
 * release, which frees the recorder, closes the stream and forgets the path. playVoice replaces
 * any earlier player.
 */
package com.selratra.base.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Records the microphone into a file, and plays such a file back. */
public class AudioRecorderUtil {
    private static final String TAG = "[AudioRecorderUtil]";

    private MediaRecorder mediaRecorder;
    private FileOutputStream recordFile;
    private MediaPlayer mediaPlayer;
    private String recordPath;

    public void startRecord(String path) {
        // Any recording still running is ended first and its file kept, so two starts never share
        // one recorder.
        stopRecord();
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            recordPath = path;
            // The stream is opened here, so the file exists, empty, as soon as recording starts
            // and before any sound is written.
            recordFile = new FileOutputStream(path);
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs source, format, encoder and output set in this order, then
            // prepare before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(recordFile.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "startRecord failed: " + e.getMessage(), e);
            // On failure, release closes whatever was opened and clears the path, leaving the
            // object as if it had never started.
            release();
        }
    }

    /** Ends the recording and keeps its file. */
    public void stopRecord() {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet
            Log.e(TAG, "stopRecord: " + e.getMessage(), e);
        }
        release();
    }

    /** Ends the recording and deletes its file. */
    public void cancelRecord() {
        // Read before stopRecord because release nulls recordPath; with nothing recording it is
        // null and nothing is deleted.
        String path = recordPath;
        stopRecord();
        if (path != null) {
            new File(path).delete();
        }
    }

    public void playVoice(String path, MediaPlayer.OnCompletionListener listener) {
        if (mediaPlayer != null) {
            // The earlier player is freed first, so only one plays at a time.
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(listener);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playVoice failed: " + e.getMessage(), e);
        }
    }

    private void release() {
        if (mediaRecorder != null) {
            // The recorder is released before its stream is closed, since it writes to that
            // stream's descriptor.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (recordFile != null) {
            try {
                recordFile.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            recordFile = null;
        }
        recordPath = null;
    }
}
