/*
 * Asks for the camera permission and, once it is granted, opens the system camera aimed at a fresh
 * temp file. When a result comes back, it hands that file's absolute path to the static listener
 * set by startActivity and closes. If the permission is refused, it only shows a toast.
 */
package com.obratra.app.comp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.PermissionListener;

import java.io.File;

/**
 * Records a video with the system camera into a temp .mp4 file and hands its path to the
 * Listener. After a cancelled recording the screen stays, to record again or go back.
 */
public class VideoRecordActivity extends BaseActivity {

    /**
     * Held statically because a Listener cannot travel in an Intent; cleared in onDestroy.
     */
    private static Listener listener;

    /**
     * Each call overwrites the one static listener, so a second start before the first screen
     * closes takes over the first caller's listener.
     */
    public static void startActivity(Context context, Listener listener) {
        VideoRecordActivity.listener = listener;
        context.startActivity(new Intent(context, VideoRecordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_video_record);
        // Recording starts at once, with a null view; the same method can start it again later.
        record(null);
    }

    public void record(View view) {
        needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The result listener below captures this same File, so the path it reports is the
                // one the camera was told to write.
                final File videoFile = new File(Constants.createTmpLocalUrl(VideoRecordActivity.this) + ".mp4");
                // Android 7.0 及以上通过 MediaStore 插入记录获取输出 Uri
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                } else {
                    ContentValues values = new ContentValues(1);
                    // The inserted row's DATA column names the temp file, so the content Uri that
                    // insert returns leads the camera's output there.
                    values.put(MediaStore.MediaColumns.DATA, videoFile.getAbsolutePath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver()
                            .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
                }
                prepareActivityResult(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(Intent data) {
                        // The result data is ignored: the path comes from videoFile, not from the
                        // camera's reply.
                        listener.onVideoFinish(videoFile.getAbsolutePath());
                        finish();
                    }
                });
                startActivityForResult(intent, 1025);
            }

            @Override
            public void onPermissionFail() {
                // A refusal leaves the screen open, with nothing recorded.
                Toast.makeText(VideoRecordActivity.this, "录像需要系统相机权限", Toast.LENGTH_SHORT).show();
            }
        }, "android.permission.CAMERA");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreate for a configuration change does not finish the activity, so the listener
        // survives for the new instance.
        if (isFinishing()) {
            listener = null;
        }
    }

    public interface Listener {
        void onVideoFinish(String videoPath);
    }
}
