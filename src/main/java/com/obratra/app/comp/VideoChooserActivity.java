/*
 * Lets the user record a video or pick one from the device, then hands back a final video file, a
 * thumbnail and its dimensions. Recorded videos go straight to handleVideo. Picked videos first
 * need the ffmpeg binary in the app's private files directory, which is downloaded on demand.
 * After that, trimmer either opens the trimming screen or compresses the video, and both paths end
 * in handleVideo. The class keeps no state of its own: every path and the Listener travel through
 * the anonymous callbacks, so each step runs only after the previous callback fires.
 */
package com.obratra.app.comp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.github.hiteshsondhi88.libffmpeg.CpuArchAccess.CpuArchHelper;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.iknow.android.features.compress.VideoCompressor;
import com.iknow.android.features.trim.VideoTrimmerActivity;
import com.iknow.android.interfaces.VideoCompressListener;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Profile;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileChooserUtil;
import com.valretro.common.util.TaskUtil;

import iknow.android.utils.BaseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选择视频工具
 * 裁剪，压缩，生成第一帧图片
 *
 * 备注：
 * 裁剪、压缩使用本地ffmpeg可执行程序，存放在固定的目录中并命名为ffmpeg
 */
public class VideoChooserActivity {

    private static final String tag = VideoChooserActivity.class.getSimpleName();

    /**
     * Called once per video that gets through every step, with the final file path and the saved
     * PNG thumbnail path. Width and height are taken from the thumbnail bitmap, so they are 0 if
     * the thumbnail could not be made.
     */
    public interface Listener {
        void onVideoFinish(String videoPath, String videoThumbnail, int videoWidth, int videoHeight);
    }

    /**
     * 选择视频
     */
    public static void startActivity(final BaseActivity context, final Listener listener) {
        // The selection is matched on the label text, not the position, so changing a label here
        // also means changing the matching case string below.
        DialogUtil.list(context, "选择", new String[]{
                "录像",
                "从手机中选择",
        }, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int position, String value) {
                switch (value) {
                    case "录像":
                        // Recorded videos skip trimming and compression and go directly to
                        // thumbnail generation.
                        VideoRecordActivity.startActivity(context, new VideoRecordActivity.Listener() {
                            @Override
                            public void onVideoFinish(String videoPath) {
                                handleVideo(context, videoPath, listener);
                            }
                        });
                        break;
                    case "从手机中选择":
                        context.prepareActivityResult(new ActivityResultListener() {
                            @Override
                            public void onActivityResult(Intent intent) {
                                String fileSourcePath = "file://" + FileChooserUtil.getChooseFileResultPath(context, intent.getData());
                                // Both the trimmer and the compressor write to this .mp4 path;
                                // trimmer later moves the result to another temp path.
                                String videoDestPath = Constants.createTmpLocalUrl(context) + ".mp4";

                                Log.d(tag, "开始裁剪视频:" + fileSourcePath);

                                // init ffmpeg utils.
                                BaseUtils.init(context.getApplicationContext());

                                // The binary lives in the app's private files directory under the
                                // name ffmpeg, and whether that file exists alone decides if a
                                // download is needed.
                                final File ffmpeg = context.getFileStreamPath("ffmpeg");
                                if (ffmpeg.exists() == false) {
                                    DialogUtil.confirm(context, "发送手机视频需要下载视频压缩裁剪插件(大小约20M)，是否立即下载?", new DialogUtil.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(boolean isOk) {
                                            if (isOk) {
                                                // Stays null for any CPU architecture other than the
                                                // two handled cases, which ends the flow with a
                                                // toast.
                                                String ffmpegPath = null;

                                                // 这里直接根据不同的架构对应不同的可执行文件
                                                switch (CpuArchHelper.getCpuArch()) {
                                                    case x86:
                                                        ffmpegPath = "https://downloads.example/android_lib/ffmpeg/x86/ffmpeg";
                                                        break;
                                                    case ARMv7:
                                                        ffmpegPath = "https://downloads.example/android_lib/ffmpeg/armeabi-v7a/ffmpeg";
                                                        break;
                                                }

                                                if (ffmpegPath == null) {
                                                    Toast.makeText(context, "对不起，您的设备暂不支持", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                // The dialog cannot be cancelled, so the user stays
                                                // on this step until onComplete or onFailed
                                                // dismisses it.
                                                final ProgressDialog progressDialog = new ProgressDialog(context);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progressDialog.setMessage("正在下载");
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();

                                                // The download host is rewritten to the address from
                                                // Profile.getIp, and the file is written straight to
                                                // the path checked above.
                                                DownloadUtil.download(context, ffmpegPath.replace("https://downloads.example", "http://" + Profile.getIp(context)), ffmpeg.getAbsolutePath(), new DownloadUtil.DownloadListener() {
                                                    @Override
                                                    public void onStart() {
                                                    }

                                                    @Override
                                                    public void onProgress(int value) {
                                                        // The value is shown as a percentage, for example 42
                                                        // gives the message text followed by 42%.
                                                        progressDialog.setMessage("正在下载 " + value + "%");
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                        progressDialog.dismiss();
                                                        try {
                                                            // Any exception from loading the binary is only
                                                            // printed, and trimming still starts.
                                                            FFmpeg.getInstance(context.getApplicationContext()).loadBinary(null);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        trimmer(context, fileSourcePath, videoDestPath, listener);
                                                    }

                                                    @Override
                                                    public void onFailed(int errorCode, String errorMessage) {
                                                        // Removing a partial file matters because the next
                                                        // attempt only checks existence and would otherwise
                                                        // treat a broken download as installed.
                                                        if(ffmpeg.exists()){
                                                            ffmpeg.delete();
                                                        }
                                                        progressDialog.dismiss();
                                                        Toast.makeText(context, "下载失败请重试", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                else {
                                    // The binary is already present, so it is loaded and trimming
                                    // starts with no prompt.
                                    try {
                                        FFmpeg.getInstance(context.getApplicationContext()).loadBinary(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    trimmer(context, fileSourcePath, videoDestPath, listener);
                                }
                            }
                        });

                        // The result listener is registered above before the picker is launched,
                        // with 1024 as the request code.
                        Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
                        intentVideo.setType("video/*");
                        context.startActivityForResult(intentVideo, 1024);
                        break;
                }
            }
        });
    }

    /**
     * 选取视频后裁剪
     */
    private static void trimmer(final BaseActivity context, String srcPath, String destPath, final Listener listener) {
        // Videos longer than 60 seconds are trimmed, shorter ones are compressed.
        MediaPlayer mp = new MediaPlayer();
        // If the source cannot be opened, the IOException is only printed and the duration check
        // below still runs.
        try {
            mp.setDataSource(srcPath);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Duration is in milliseconds and the integer division truncates: 61500 ms gives 61, which
        // is over 60 and opens the trimmer, while 60999 ms gives 60 and goes to compression.
        if (mp.getDuration() / 1000 > 60) {
            VideoTrimmerActivity.call(context, srcPath, destPath, new VideoTrimmerActivity.Listener() {
                @Override
                public void onTrimmer(String video) {
                    // The trimmer reports the path it wrote, and that file's existence is the only
                    // success check here.
                    final File file = new File(video);
                    if(file.exists()){
                        // The output is moved to a fresh temp path without an extension, and that
                        // new path is what handleVideo and the Listener receive.
                        File target = new File(Constants.createTmpLocalUrl(context));
                        file.renameTo(target);
                        handleVideo(context, target.getAbsolutePath(), listener);
                    }
                    else {
                        Toast.makeText(context, "裁剪失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // A non-cancellable spinner covers compression; it is closed only in onFinish.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在压缩视频...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            VideoCompressor.compress(context, srcPath, destPath, new VideoCompressListener() {
                @Override
                public void onSuccess(String videoPath) {
                    // Success is judged by the destPath this method passed in, not by the
                    // videoPath argument of the callback.
                    File file = new File(destPath);
                    if(file.exists()){
                        // 计算视频缩略图
                        File target = new File(Constants.createTmpLocalUrl(context));
                        file.renameTo(target);
                        handleVideo(context, target.getAbsolutePath(), listener);
                    }
                    else {
                        Toast.makeText(context, "压缩失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String message) {

                }

                @Override
                public void onFinish() {
                    // Dismissal sits here rather than in onSuccess, so the spinner closes whenever
                    // the compressor reports that it has finished.
                    progressDialog.dismiss();
                }
            });
        }
    }

    private static void handleVideo(final BaseActivity context, final String file, final Listener listener){
        // 生成缩略图并计算宽高
        final File videoFile = new File(file);
        // The mask setting shows a blocking message while the background work runs.
        TaskUtil.Config taskConfig = new TaskUtil.Config();
        taskConfig.mask = true;
        taskConfig.maskMessage = "正在处理视频";
        TaskUtil.execute(context, taskConfig , new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                Bitmap thumbnail = null;
                // Each call gets a new temp path, so thumbnails from earlier videos are not
                // overwritten.
                String videoThumbnailUrl = Constants.createTmpLocalUrl(context);
                int width = 0;
                int height = 0;

                try {
                    // If this returns null, getWidth throws a NullPointerException that the catch
                    // below absorbs, leaving width and height at 0 and no thumbnail written.
                    thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    width = thumbnail.getWidth();
                    height = thumbnail.getHeight();

                    File thumbnailFile = new File(videoThumbnailUrl);
                    // Any leftover file at the path is removed before writing, so the PNG always
                    // starts from an empty file.
                    if(thumbnailFile.exists()){
                        thumbnailFile.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The bitmap is recycled in finally so its pixel memory is freed on both
                    // success and failure; the dimensions were copied out before this point.
                    if (thumbnail != null) {
                        thumbnail.recycle();
                        thumbnail = null;
                    }
                }

                // The JSON object carries the three results from the background thread to
                // onPostExecute, and the thumbnail path is included even when writing it failed.
                JSONObject params = new JSONObject();
                params.put("thumbnail", videoThumbnailUrl);
                params.put("width", width);
                params.put("height", height);

                return params;
            }

            @Override
            public void onPostExecute(Object result) {
                JSONObject params = (JSONObject) result;

                String videoThumbnailUrl = params.getString("thumbnail");
                // getIntValue reads the stored ints; they are 0 when thumbnail creation failed.
                int width = params.getIntValue("width");
                int height = params.getIntValue("height");
                listener.onVideoFinish(videoFile.getAbsolutePath(), videoThumbnailUrl, width, height);
            }
        });
    }


}
