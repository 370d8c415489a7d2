/*
 * Lets the user pick a video, preview it, enter a title and submit it for review. A single param
 * object collects the chooser's video and thumbnail paths and size, then the title, then the
 * remote file ids, and is posted as it stands once both uploads succeed. Submission runs as a
 * background task that uploads the thumbnail before the video and shows the video's progress in
 * the loading text.
 */
package com.obratra.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obratra.R;
import com.obratra.app.comp.VideoChooserActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

public class ShowCreateActivity extends BaseActivity {

    private static final String tag = ShowCreateActivity.class.getSimpleName();

    /**
     * Shared by every step below; later puts overwrite earlier ones, so choosing another video
     * replaces the previous selection.
     */
    private JSONObject param = new JSONObject();

    public static void startActivity(Activity c) {
        c.startActivity(new Intent(c, ShowCreateActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_create);
    }

    public void selectVideo(View v) {
        VideoChooserActivity.startActivity(this, new VideoChooserActivity.Listener() {
            @Override
            public void onVideoFinish(String videoUrl, String thumbnailUrl, int width, int height) {
                // Records the chosen clip and shows its thumbnail in the cover view with a 200 ms
                // cross-fade.
                param.put("previewHeight", height);
                param.put("previewWidth", width);
                param.put("videoUrl", videoUrl);
                param.put("thumbnailUrl", thumbnailUrl);
                Glide.with(getApplicationContext()).load(thumbnailUrl).transition(DrawableTransitionOptions.withCrossFade(200)).into(getView(R.id.cover, ImageView.class));
            }
        });
    }

    public void preview(View v) {
        // Preview does nothing until a video has been chosen.
        if (!StringUtil.isEmpty(param.getString("videoUrl"))) {
            VideoPlayerActivity.startActivity(this, null, param.getString("videoUrl"));
        }
    }

    public void submit(View v) {
        // The title is read on each submit, before validation, so the latest text is the one
        // checked and sent.
        param.put("title", getView(R.id.title, TextView.class).getText().toString());
        // Checks run in order: a missing video is reported before a missing title, and either one
        // stops the upload.
        if (StringUtil.isEmpty(param.getString("videoUrl"))) {
            Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtil.isEmpty(param.getString("title"))) {
            Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show();
            return;
        }
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        config.maskMessage = "正在上传";
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                final String thumLocalPath = param.getString("thumbnailUrl");
                final String thumPathKey = OssService.getOssPathKey("jpg");
                final String videoLocalPath = param.getString("videoUrl");
                final String videoPathKey = OssService.getOssPathKey("mp4");
                // Remote ids come from freshly generated keys and are stored before uploading, so
                // the add request refers to the same paths the files are written to.
                param.put("fileId", OssService.getOssPath(videoPathKey));
                param.put("previewId", OssService.getOssPath(thumPathKey));
                // The video is uploaded only after the thumbnail succeeds; a failed thumbnail
                // returns false without touching the video, and otherwise the video upload's own
                // result is returned.
                if (OssService.upload(ShowCreateActivity.this, thumLocalPath, thumPathKey)) {
                    return OssService.upload(ShowCreateActivity.this, videoLocalPath, videoPathKey, new OssService.UploadProgressListener() {
                        @Override
                        public void onProgress(final int percent) {
                            // Progress is posted back through HandlerUtil to update the mask text,
                            // e.g. a percent of 42 shows the upload label followed by 42%.
                            HandlerUtil.updateUI(ShowCreateActivity.this, new HandlerUtil.Handle() {
                                @Override
                                public void updateUI(Object... obj) {
                                    task.setLoadText("正在上传 " + percent + "%");
                                }
                            });
                        }
                    });
                }
                return false;
            }

            @Override
            public void onPostExecute(Object result) {
                // The result is the boolean from the background step; only true leads to the add
                // request, which closes the screen on success.
                if ((Boolean) result) {
                    final RequestConfig rc = new RequestConfig();
                    rc.mask = true;
                    Http.request(ShowCreateActivity.this, "/act/show/add/v2", param, rc, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String requestSign) {
                            Toast.makeText(ShowCreateActivity.this, "你的作品成功提交审核", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(ShowCreateActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
