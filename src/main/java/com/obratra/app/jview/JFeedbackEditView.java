/*
 * Wraps a chat-style input bar for sending feedback. Each kind of content the bar produces goes to
 * its own feedback endpoint. Text is posted directly. Images, video, files and audio are first
 * uploaded to object storage in a masked background task that shows progress, and only a
 * successful upload leads to a request carrying the resulting storage paths. submit merges the
 * parameters given through setFeedbackParameter into every request, collapses the bar and passes
 * the server response to the listener on success. Location and card events are accepted and
 * ignored.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.EmojiView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.io.File;
import java.util.List;

public class JFeedbackEditView extends LinearLayout implements JuicerView {

    private LayoutInflater inflater;
    private JuicerViewConfig cfg;
    private JFeedbackView jFeedbackView;
    private EditText edit;
    private View send;
    private EmojiView emojiView;
    private BaseActivity activity;
    private ChatEditView chatEdit;
    /**
     * Extra parameters added to every request. setFeedbackParameter only adds to this map and
     * never clears it, so keys build up across calls.
     */
    private JSONObject baseParam = new JSONObject();
    /**
     * Optional; submit calls it only when set and only after a successful request.
     */
    private Listener listener;

    public JFeedbackEditView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.common_feedbackedit, null);
        addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (isInEditMode()) return;
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JFeedbackEditView);
        // The host context must be a BaseActivity and the inflated root must itself be a
        // ChatEditView; otherwise these casts throw ClassCastException.
        activity = (BaseActivity) context;
        chatEdit = (ChatEditView) v;
        chatEdit.setFunction(true, true, true, false, false, false, false);
        chatEdit.setHint("反馈内容");
        chatEdit.setListener(new ChatEditView.Listener() {
            @Override
            public void onText(String text) {
                JSONObject param = new JSONObject();
                param.put("text", text);
                // Plain text needs no upload and is posted right away.
                submit(param, "/feedback/addText/v1");
            }

            @Override
            public void onImage(final List<ImageChooserActivity.ImageItem> imageItems) {
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                // All selected images are uploaded one after another in a single background task,
                // so there is one mask and one request for the whole batch.
                TaskUtil.execute((Activity) getContext(), config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        JSONObject content = new JSONObject();
                        JSONArray array = new JSONArray();
                        content.put("imgArray", array);
                        // The counter is 1-based in the progress text, so the second of three
                        // images shows as 2/3 followed by the percent.
                        int currIndex = 0;
                        for (ImageChooserActivity.ImageItem item : imageItems) {
                            currIndex++;
                            final int count = imageItems.size();
                            final String ossKey = OssService.getOssPathKey("png");
                            // A final copy is needed because the anonymous progress listener can
                            // capture only final locals.
                            final int finalCurrIndex = currIndex;
                            if (OssService.upload(getContext(), item.imageUrl, ossKey, new OssService.UploadProgressListener() {
                                @Override
                                public void onProgress(int progress) {
                                    task.setLoadText((finalCurrIndex) + "/" + count + "上传 " + progress + "%");
                                }
                            })) {
                                // inJustDecodeBounds makes decodeFile fill in only the size fields
                                // of options without loading pixels, so width and height are read
                                // from the local file cheaply.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(item.imageUrl, options);
                                JSONObject imgobj = new JSONObject();
                                imgobj.put("fileId", OssService.getOssPath(ossKey));
                                imgobj.put("width", options.outWidth);
                                imgobj.put("height", options.outHeight);
                                // Any audio attached to the image is copied from the chooser item
                                // as is.
                                imgobj.put("imgAudioId", item.audioOssKey);
                                imgobj.put("imgAudioTime", item.audioMillisecond);
                                array.add(imgobj);
                            } else {
                                // One failed upload ends the whole task with null. Images already
                                // uploaded in this batch are then not posted.
                                return null;
                            }
                        }
                        // The result looks like
                        // {imgArray:[{fileId,width,height,imgAudioId,imgAudioTime},...]}. An empty
                        // selection still yields a non-null object with an empty array, which is
                        // posted.
                        return content;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (result != null) {
                            submit((JSONObject) result, "/feedback/addImg/v1");
                        } else {
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onVideo(final String videoImageUrl, final int videoImageWidth, final int videoImageHeight, final String videoUrl) {
                // Both keys are generated on the calling thread before the task starts, so
                // onPostExecute can build the same paths from them.
                final String videoOssKey = OssService.getOssPathKey("mp4");
                final String videoImageOssKey = OssService.getOssPathKey("png");
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute((Activity) getContext(), config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        // The preview image is uploaded only after the video succeeds, and without
                        // progress text. The task returns true only when both uploads succeed.
                        if (OssService.upload(getContext(), videoUrl, videoOssKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        })) {
                            if (OssService.upload(getContext(), videoImageUrl, videoImageOssKey, null)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // The preview size comes from the caller, not from decoding the uploaded
                        // image.
                        if ((boolean) result) {
                            JSONObject param = new JSONObject();
                            param.put("fileId", OssService.getOssPath(videoOssKey));
                            param.put("previewId", OssService.getOssPath(videoImageOssKey));
                            param.put("previewWidth", videoImageWidth);
                            param.put("previewHeight", videoImageHeight);
                            submit(param, "/feedback/addMedia/v1");
                        } else {
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFile(String name, final String fileUrl) {
                // The extension is the text after the last dot in the whole path, so
                // /a/b/report.pdf gives pdf. A path without any dot yields the whole path as the
                // extension.
                String[] t = fileUrl.split("\\.");
                final String ossKey = OssService.getOssPathKey(t[t.length - 1]);
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute((Activity) getContext(), config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        return OssService.upload(getContext(), fileUrl, ossKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            File file = new File(fileUrl);
                            JSONObject param = new JSONObject();
                            param.put("fileId", OssService.getOssPath(ossKey));
                            // fileName is the last segment of the local path, taken with
                            // File.getName.
                            param.put("fileName", file.getName());
                            submit(param, "/feedback/addFile/v1");
                        } else {
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onLocation(String title, String address, double latitude, double longitude) {

            }

            @Override
            public void onFriendCard(long userId, String head, String name, String mobile) {

            }

            @Override
            public void onProjectCard(long projectId, String logo, String name, String type) {

            }

            @Override
            public void onCompanyCard(long companyId, String logo, String name, String type) {

            }

            @Override
            public void onAudio(final String audioUrl, final long audioTimeMillis) {
                // Audio is uploaded under a key built with the extension given here, in the same
                // way as the other single-file uploads.
                final String ossKey = OssService.getOssPathKey("arm");
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute((Activity) getContext(), config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        return OssService.upload(getContext(), audioUrl, ossKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if ((boolean) result) {
                            JSONObject param = new JSONObject();
                            param.put("fileId", OssService.getOssPath(ossKey));
                            // The duration is sent in milliseconds, as received from the bar.
                            param.put("time", audioTimeMillis);
                            submit(param, "/feedback/addAudio/v1");
                        } else {
                            Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    public ChatEditView getChatEditView() {
        return chatEdit;
    }

    public void setFeedbackParameter(JSONObject param) {
        // putAll replaces any existing entry that has the same key.
        baseParam.putAll(param);
    }

    private void submit(JSONObject param, String url) {
        // The bar collapses before the request is sent. The base parameters are copied over the
        // caller's, so a base key that matches a content key wins.
        chatEdit.collapse();
        for (String key : baseParam.keySet()) {
            param.put(key, baseParam.get(key));
        }
        RequestConfig config = new RequestConfig();
        config.mask = true;
        // Only the success callback is overridden, so the listener is not called when the request
        // fails.
        Http.request((Activity) getContext(), url, param, config, new Response() {
            @Override
            public void onSuccess(JSONObject json, String msg) {
                if (listener != null) {
                    listener.onFeedbackSubmit(json);
                }
            }
        });
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    public void setFeedbackListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void render(JSONObject model, boolean disabled) {

    }

    @Override
    public void holdViewModel(ViewModel upstreamModel) {

    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public void toFormData(JSONObject formData) {

    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    public interface Listener {
        void onFeedbackSubmit(JSONObject data);
    }
}
