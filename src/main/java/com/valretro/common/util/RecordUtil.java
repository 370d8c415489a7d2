/*
 * Records audio to a file with ExtAudioRecorder while holding transient audio focus. The recorder,
 * focus listener, audio manager and target path live in static fields, so only one recording
 * exists at a time. startRecord first tears down any earlier session, then requests focus and
 * records only if focus is granted. finishRecord logs the file size and tears down the same way. A
 * permanent loss of focus stops and releases the recorder early.
 */
package com.valretro.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class RecordUtil {

    private static AudioManager audioManager;

    private static ExtAudioRecorder recorder;

    private static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;

    private static String target;

    public static void startRecord(Context context, String target) {
        destory();
        RecordUtil.target = target;
        onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only permanent loss stops recording; transient losses are ignored. Focus is not
                // abandoned here; destory does that later.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (null != recorder) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        };
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on STREAM_MUSIC as a transient gain, and recording starts only when
        // the request is granted.
        int result = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            recorder = ExtAudioRecorder.getInstanse(false);
            recorder.setOutputFile(target);
            recorder.prepare();
            recorder.start();
        } else {
            Toast.makeText(context, "音频繁忙中", Toast.LENGTH_SHORT).show();
        }
    }

    public static void finishRecord() {
        File f = new File(target);
        // The size is logged only when a file exists at target.
        if (f.exists()) {
            Log.d(RecordUtil.class.getSimpleName(), "录音结束, 文件: " + f.getAbsolutePath() + ", 大小:" + StringUtil.formatFileSize(f.length()));
        }
        destory();
    }

    /**
     * Each resource is cleared only if it is set, so calling this again only resets target.
     */
    public static void destory() {
        if (null != recorder) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (null != audioManager && null != onAudioFocusChangeListener) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            audioManager = null;
            onAudioFocusChangeListener = null;
        }
        target = null;
    }

}
