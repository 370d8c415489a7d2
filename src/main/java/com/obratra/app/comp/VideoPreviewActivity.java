/*
 * Previews a local video file full screen and lets the user confirm or cancel it. startActivity
 * stores the callback statically before launching; onCreate reads the path from the intent and
 * starts playback at once, and ok fires the callback only on confirmation.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;

import java.io.File;

public class VideoPreviewActivity extends BaseActivity {

    private static final String tag = VideoPreviewActivity.class.getSimpleName();

    private JzvdStd jzvdStd;

    /**
     * Static because a Listener cannot travel in an Intent; each launch replaces the previous one.
     */
    private static Listener listener;
    private String videoUrl;

    public static void startActivity(Context context, String videoUrl, Listener listener){
        VideoPreviewActivity.listener = listener;

        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_video_preview);

        videoUrl = getIntent().getStringExtra("videoUrl");

        jzvdStd = (JzvdStd) findViewById(R.id.videoplayer);

        play();
    }

    private void play(){
        // Only existing local paths play; otherwise a toast shows and the activity closes without
        // calling the listener.
        if(new File(videoUrl).exists()) {
            jzvdStd.setUp(videoUrl, "", 0);
            jzvdStd.bottomProgressBar.setVisibility(View.GONE);
            jzvdStd.startButton.performClick();
        }
        else {
            Toast.makeText(this, "视频不存在", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void cancel(View view) {
        finish();
    }

    public void ok(View view) {
        if(listener != null){
            listener.onConfirm();
        }
        finish();
    }

    public interface Listener {
        void onConfirm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips clearing on configuration-change destroys, where the recreated activity still
        // needs the callback.
        if (isFinishing()) {
            listener = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Lets the player leave fullscreen first; only otherwise does back close the activity.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.releaseAllVideos();
    }
}
