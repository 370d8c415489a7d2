/*
 * Shows a full-screen player for a video, given a thumbnail and a URL. Remote URLs are mapped to a
 * local cache path: a cached file plays at once, and otherwise the file is downloaded and then
 * played, after a confirmation when the device is not on Wi-Fi. When started from a view, the
 * view's on-screen rectangle is kept in a static field. onCreate uses it to scale the player up
 * from that view, onBackPressed scales it back down, and onDestroy clears it. Playback is released
 * whenever the activity pauses.
 */
package com.obratra.app.comp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.valretro.common.anim.Scale;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.NetworkUtil;

import java.io.File;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class VideoPlayerActivity extends BaseActivity {

    private static final String tag = VideoPlayerActivity.class.getSimpleName();

    private ProgressbarView progressbar;
    private JzvdStd jzvdStd;

    private String videoThumbnail;
    private String videoUrl;

    // Static so startActivity can pass the source rectangle to the new instance. A second launch
    // before this one is destroyed overwrites it.
    private static Scale.ScaleScreenData scaleScreenData;

    private String target;

    // With no source view, no rectangle is stored and the activity opens with the default
    // transition.
    public static void startActivity(Context context, String videoThumbnail, String videoUrl){
        startActivity(context, null, videoThumbnail, videoUrl);
    }

    public static void startActivity(Context context, View view, String videoThumbnail, String videoUrl){
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("videoThumbnail", videoThumbnail);
        intent.putExtra("videoUrl", videoUrl);

        if(view != null){
            // Screen coordinates plus measured size give the rectangle the scale animation grows
            // from and shrinks back to.
            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);

            Scale.ScaleScreenData data = new Scale.ScaleScreenData();
            data.x = screenLocation[0];
            data.y = screenLocation[1];
            data.width = view.getMeasuredWidth();
            data.height = view.getMeasuredHeight();

            VideoPlayerActivity.scaleScreenData = data;
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(R.style.TranslucentAppTheme);
        // 全屏显示
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // With a source rectangle, the system transition is turned off and the background made
        // transparent, so only the scale animation is visible.
        if(scaleScreenData != null) {
            overridePendingTransition(0, 0);
            getWindow().getDecorView().setBackgroundColor(Color.parseColor("#00000000"));
        }

        setContentView(R.layout.common_videoplayer);

        videoThumbnail = getIntent().getStringExtra("videoThumbnail");
        videoUrl = getIntent().getStringExtra("videoUrl");

        progressbar = (ProgressbarView) findViewById(R.id.progressbar);
        jzvdStd = (JzvdStd) findViewById(R.id.videoplayer);
        Glide.with(getApplicationContext()).load(videoThumbnail).into(jzvdStd.thumbImageView);

        // Playback is delayed until the scale-up animation ends; without a rectangle it starts at
        // once.
        if(scaleScreenData != null){
            // 弹出动画
            Scale.scaleToScreen(this, scaleScreenData, getView(R.id.root), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    preparePlay();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
        else {
            preparePlay();
        }
    }

    private void preparePlay(){
        Log.d(tag, "播放视频: " + videoUrl);

        // The prefix check also matches https, so both schemes take the cache-and-download path,
        // while anything else is treated as a local file path.
        if(videoUrl.startsWith("http")){
            final String url = videoUrl;
            final String localUrl = Constants.url2LocalVideoUrl(this, url);

            // A cached copy is played directly and only a cache miss leads to a download.
            if(!tryPlayVideo(localUrl)){
                if(NetworkUtil.isWifi(this)){
                    download(url, localUrl);
                }
                else {
                    // Declining closes the player instead of leaving an empty screen.
                    DialogUtil.confirm(this, "您不在wifi环境中是否确定要观看视频?", new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOk) {
                            if(isOk){
                                download(videoUrl, localUrl);
                            }
                            else {
                                finish();
                            }
                        }
                    });
                }
            }
        }
        else {
            // A missing local file just leaves the player idle; the false result is not acted on.
            tryPlayVideo(videoUrl);
        }
    }

    // Returns true only when the file exists, and starts playback by simulating a tap on the
    // player's start button.
    private boolean tryPlayVideo(String url){
        File file = new File(url);
        if(file.exists()){
            Log.d(tag, "本地视频文件存在");

            jzvdStd.setUp(url, "", 0);
            jzvdStd.startButton.performClick();
            return true;
        }
        else {
            Log.d(tag, "本地视频文件不存在");
            return false;
        }
    }

    private void download(String url, final String target) {
        // 视频不存在则下载
        DownloadUtil.download(this, url, target, new DownloadUtil.DownloadListener() {
            @Override
            public void onStart() {
                progressbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int value) {
                progressbar.setProgress(value);
            }

            @Override
            public void onComplete() {
                progressbar.setVisibility(View.GONE);
                tryPlayVideo(target);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // On failure the progress bar is hidden and the activity stays open without
                // playing.
                progressbar.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity.this, "下载错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the static rectangle keeps a later launch without a source view from reusing an
        // old one.
        scaleScreenData = null;
    }

    @Override
    public void onBackPressed() {
        // When the player reports that it handled the press, the activity neither animates nor
        // closes.
        if (Jzvd.backPress()) {
            return;
        }

        if(scaleScreenData != null) {
            // 收缩动画
            Scale.scaleFromScreen(this, scaleScreenData, getView(R.id.root), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every player is released on pause, so playback never continues in the background.
        Jzvd.releaseAllVideos();
    }

    // super is not called, so no orientation request reaches the activity.
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // 忽略屏幕方向请求
    }

    @Override
    public void finish() {
        super.finish();

        // The exit transition is turned off when the scale animation handled the visual exit.
        if(scaleScreenData != null) {
            overridePendingTransition(0, 0);
        }
    }
}
