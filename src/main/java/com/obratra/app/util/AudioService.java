/*
 * Keeps one shared AudioUtil player in a static field and offers a bottom-sheet dialog that plays
 * a given audio path or URL. play always replaces the current player, and every other method acts
 * on whichever player was created last. playInDialog maps an "http" URL to a local file path with
 * Constants.url2LocalAudioUrl and downloads the file when it is missing. It then plays the file,
 * and its listener keeps the play button text and the animation in step with the player.
 * Dismissing the dialog calls destory, which releases the player and clears the field.
 * setSpeekerOn switches audio output between loudspeaker and earpiece.
 */
package com.obratra.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.Constants;
import com.valretro.common.util.AudioUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.PixUtil;

import java.io.File;

public class AudioService {
    private static final String tag = AudioService.class.getSimpleName();
    /**
     * Null until the first play, and again after destory. isPlaying, stop and replay check for
     * null before using it.
     */
    private static AudioUtil audioUtil;

    /**
     * The previous player is terminal'd if it is playing and destory'd otherwise, so only one
     * player stays active. The method is synchronized on the class, so two concurrent calls cannot
     * both create a player.
     */
    public static synchronized void play(Context context, String audioUrl, AudioUtil.Listener listener){
        if(audioUtil != null){
            if(audioUtil.isPlaying()){
                audioUtil.terminal();
            } else {
                audioUtil.destory();
            }
        }
        audioUtil = new AudioUtil(context, audioUrl, listener);
        audioUtil.play();
    }


    public static synchronized void playInDialog(Context context, String audioUrl) {
        int height = PixUtil.dip2px(context, 200);
        // The context is cast to Activity, so callers must pass an Activity or this throws
        // ClassCastException.
        Dialog dialog = DialogUtil.createBottomDialog((Activity) context, R.layout.common_audio_play_dialog, height);
        // Every path that closes the dialog (the close button, onFinished, or back) ends here, so
        // playback stops and the shared player is cleared.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AudioService.destory();
            }
        });
        dialog.show();

        View view = dialog.getWindow().getDecorView();
        View control = view.findViewById(R.id.control);
        ImageView anim = view.findViewById(R.id.anim);
        ProgressBar progressbar = view.findViewById(R.id.progressbar);
        TextView percent = view.findViewById(R.id.percent);
        TextView play = view.findViewById(R.id.play);
        TextView reset = view.findViewById(R.id.reset);
        TextView close = view.findViewById(R.id.close);

        dialog.show();

        String localAudioUrl = audioUrl;

        // Only values starting with "http" (which includes "https") are mapped to a local path.
        // Any other value is treated as a local file path already.
        if (audioUrl.startsWith("http")) {
            localAudioUrl = Constants.url2LocalAudioUrl(context, audioUrl);
        }

        // The button text doubles as the player state: "播放" (play) is shown when stopped or
        // paused, and "暂停" (pause) while playing. The click handler below switches on these exact
        // strings. The anim image must hold an AnimationDrawable, or the casts fail.
        AudioUtil.Listener listener = new AudioUtil.Listener() {
            @Override
            public void onPlaying() {
                play.setText("暂停");
                ((AnimationDrawable)anim.getDrawable()).start();
            }
            @Override
            public void onTernimal() {
                play.setText("播放");
                ((AnimationDrawable)anim.getDrawable()).stop();
            }
            @Override
            public void onFinished() {
                play.setText("播放");
                ((AnimationDrawable)anim.getDrawable()).stop();
                dialog.dismiss();
            }
            @Override
            public void onPaused() {
                play.setText("播放");
                ((AnimationDrawable)anim.getDrawable()).stop();
            }
            @Override
            public void onPlayProgress(int currentPosition) {
            }
        };

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // An effectively final copy is needed so the anonymous listeners below can capture the
        // resolved path.
        String finalLocalAudioUrl = localAudioUrl;
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset restarts from the beginning by building a new player through play, which
                // tears down the current one.
                play(v.getContext(), finalLocalAudioUrl, listener);
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (play.getText().toString()) {
                    case "播放":
                        // This reads the shared field, so it acts on the latest player. An idle
                        // player is resumed; otherwise a fresh player starts from the beginning.
                        if(audioUtil.isIdle()){
                            audioUtil.resume();
                        } else {
                            play(v.getContext(), finalLocalAudioUrl, listener);
                        }
                        break;
                    case "暂停":
                        audioUtil.pause();
                        break;
                }
            }
        });

        // A download is needed only for a remote URL whose local file does not yet exist. For
        // example, an "http" URL with a cached file plays at once.
        boolean needDownload = (audioUrl.startsWith("http") && !new File(localAudioUrl).exists());
        if(needDownload == false){
            play(context, localAudioUrl, listener);
        } else {
            DownloadUtil.download(context, audioUrl, localAudioUrl, new DownloadUtil.DownloadListener() {
                @Override
                public void onStart() {
                    // While downloading, the play controls are hidden and the percent text and
                    // progress bar are shown in their place.
                    control.setVisibility(View.GONE);
                    percent.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(int progress) {
                    // The progress is used as a percentage: 42 is shown as "42%" and sets the bar
                    // to 42.
                    percent.setText(progress + "%");
                    progressbar.setProgress(progress);
                }

                @Override
                public void onComplete() {
                    percent.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    control.setVisibility(View.VISIBLE);
                    // If the user closed the dialog while the download was running, the file is
                    // kept but playback does not start.
                    if (dialog.isShowing()) {
                        play(context, finalLocalAudioUrl, listener);
                    }
                }

                @Override
                public void onFailed(int errorType, String message) {
                    Toast.makeText(context,"下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static boolean isPlaying() {
        if(audioUtil != null) return  audioUtil.isPlaying();
        return false;
    }

    /**
     * Unlike destory, this keeps the reference, so isPlaying and replay still reach the same
     * instance.
     */
    public static void stop(){
        if(audioUtil != null) audioUtil.destory();
    }

    public static void destory(){
        if(audioUtil != null) {
            audioUtil.destory();
            audioUtil = null;
        }
    }

    /**
     * Restarts with the current player's own context, URL and listener. play then replaces the
     * field with a new instance.
     */
    public static void replay(){
        if(audioUtil != null) {
            audioUtil.terminal();
            play(audioUtil.context, audioUtil.audioUrl, audioUtil.listener);
        }
    }

    /**
     * When flag is true, this selects the loudspeaker, the media volume stream and normal mode.
     * When false, it selects the earpiece, the voice-call stream and in-communication mode. The
     * context must be an Activity.
     */
    public static void setSpeekerOn(Context context, boolean flag){
        // 在外放和听筒模式之间切换
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(flag == true){
            audioManager.setSpeakerphoneOn(true);
            ((Activity)context).setVolumeControlStream (AudioManager.STREAM_MUSIC);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Log.d(tag, "切换到外放模式");
        } else{
            audioManager.setSpeakerphoneOn(false);
            ((Activity)context).setVolumeControlStream (AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Log.d(tag, "切换到听筒模式");
        }
    }


}
