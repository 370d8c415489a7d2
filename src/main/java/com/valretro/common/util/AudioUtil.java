/*
 * Plays one audio file through MediaPlayer and reports playing, paused, ended and percent progress
 * to a Listener. The constructor prepares the player synchronously. play asks for transient audio
 * focus, starts playback and spawns a thread that polls the position every 100 ms while the
 * playing flag is set. Completion, errors, losing focus, and terminal all go through destory,
 * which stops and releases the player and gives up focus. After that, player is null and this
 * instance cannot play again. destory and the polling read share the instance lock.
 */
package com.valretro.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class AudioUtil implements AudioManager.OnAudioFocusChangeListener {
    
    public static final String tag = "AudioUtil";

    public Context context;

    public String audioUrl;

    public Listener listener;

    public AudioManager audioManager;

    public MediaPlayer player;

    /**
     * Volatile so the polling thread sees pause and destory clear it. The flag drives only that
     * thread, while isPlaying asks the player directly.
     */
    private volatile boolean playing = false;

    public AudioUtil(Context context, String audioUrl, Listener listener) {
        this.context = context;
        this.audioUrl = audioUrl;
        this.listener = listener;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = new MediaPlayer();

        try {
            player.setDataSource(audioUrl);
            // Preparation failures are printed and release the player, so play does nothing.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            destory();
            return;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sends 100 before releasing, because polling stops once the flag is cleared and
                // may never report the end.
                AudioUtil.this.listener.onPlayProgress(100);
                destory();
                AudioUtil.this.listener.onFinished();
                Log.d(tag, "播放完成");
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                destory();
                AudioUtil.this.listener.onFinished();
                Log.d(tag, "播放错误, what=" + what + ", extra=" + extra);
                return false;
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss stops playback. Transient losses and ducking are ignored, so the
        // audio keeps playing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(tag, "失去音频焦点");
            terminal();
        }
    }

    public void play() {
        // A second play during playback is ignored, and so is any call made after destory.
        if (playing || player == null) {
            return;
        }
        // Transient focus is requested on the music stream. If it is refused, a toast is shown and
        // nothing starts.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(tag, "获取音频焦点");
            File voiceFile = new File(audioUrl);
            // audioUrl is checked here as a local file path, and a missing file releases the
            // player.
            if (voiceFile.exists()) {
                player.start();
                listener.onPlaying();
                Log.d(tag, "开始播放");
                playing = true;
                // 监控面板的语音进度条
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (playing) {
                            int duration;
                            int position;
                            // Takes the same lock as destory, so the player cannot be released
                            // between the flag check and these reads.
                            synchronized (AudioUtil.this) {
                                if (!playing) {
                                    break;
                                }
                                duration = player.getDuration();
                                position = player.getCurrentPosition();
                            }
                            if (duration > 0) {
                                // For example, position 1500 of a 6000 ms duration reports 25.
                                listener.onPlayProgress((int) (((float) position / (float) duration) * 100));
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(tag, "音频进度监控完成");
                    }
                }).start();
            } else {
                destory();
                Log.d(tag, "音频文件不存在");
            }
        } else {
            Toast.makeText(context, "音频繁忙中", Toast.LENGTH_SHORT).show();
        }
    }

    public void pause() {
        if (isPlaying()) {
            // Clearing the flag ends the polling thread. resume calls play, which starts a new
            // one.
            playing = false;
            player.pause();
            audioManager.abandonAudioFocus(this);
            listener.onPaused();
            Log.d(tag, "暂停播放, 放弃音频焦点");
        }
    }

    public void resume() {
        if (player != null) {
            play();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isIdle() {
        // True when prepared but not yet started, or when paused; false once the player has been
        // released.
        return player != null && (!player.isPlaying());
    }

    public void terminal() {
        destory();
        listener.onTernimal();
        Log.d(tag, "中断播放");
    }

    public synchronized void destory() {
        // Cleared first so the polling thread stops at its next check.
        playing = false;
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            Log.d(tag, "停止播放");
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            // Nulling it makes a repeated destory skip the focus release.
            audioManager = null;
            Log.d(tag, "放弃音频焦点");
        }
    }

    /**
     * onPlayProgress is called from the polling background thread, except for the final 100 sent
     * on completion.
     */
    public interface Listener {

        void onPlaying();

        void onPaused();

        void onTernimal();

        void onFinished();

        void onPlayProgress(int progress);

    }

}
