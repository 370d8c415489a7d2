/*
 * Lets the user pick one image, crop it, upload it in the background and show it, keeping the
 * uploaded storage path as the form value. The add button starts a chain of callbacks: the image
 * chooser, then the cropper writing to a new temporary local path, then a masked background task
 * that uploads the cropped file under a freshly generated png key. Only a successful upload sets
 * fileId and swaps the add panel for the image panel. Tapping the image clears fileId and swaps
 * back. toFormData and validate both read fileId, so the form sees a value only after a successful
 * upload.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.FormView;
import com.obratra.app.util.OssService;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.io.File;
import java.util.List;

public class JCoverView extends LinearLayout implements JuicerView, FormView {

    private JuicerViewConfig cfg;

    private View star;
    private View addPanel;
    private View imagePanel;
    private ImageView image;

    /**
     * Storage path of the last successful upload. It is null before any upload and again after the
     * image is tapped; while null, validate fails and toFormData writes null.
     */
    private String fileId;

    public JCoverView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.jview_cover_view, null);
        addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // In the layout editor setup stops after inflating, so cfg and the child views stay null
        // and none of the form methods can run.
        if(isInEditMode()) return;

        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JCoverView);

        star = v.findViewById(R.id.star);
        addPanel = v.findViewById(R.id.addPanel);
        imagePanel = v.findViewById(R.id.imagePanel);
        image = (ImageView) v.findViewById(R.id.image);

        // The required marker shows only when a validation message is configured; INVISIBLE rather
        // than GONE keeps its space in the row.
        if(cfg.jvalidateMsg != null) {
            star.setVisibility(View.VISIBLE);
        }
        else {
            star.setVisibility(View.INVISIBLE);
        }

        v.findViewById(R.id.add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to BaseActivity here and to Activity below, so the view must
                // be hosted by such an activity. The listener reads only the first selected item.
                ImageChooserActivity.startActivity((BaseActivity)context, false, 1, new ImageChooserActivity.Listener(){
                    @Override
                    public void onSelected(List<ImageChooserActivity.ImageItem> items) {
                        String sourcePath = items.get(0).imageUrl;
                        // The crop target and the upload key are fixed before cropping, so the
                        // later upload and the success handler both use this same pair.
                        final String croppedPath = Constants.createTmpLocalUrl(context);
                        final String ossKey = OssService.getOssPathKey("png");
                        ImageCoperActivity.startActivity((BaseActivity) context, sourcePath, croppedPath, 5, 6, new ImageCoperActivity.Listener() {
                            @Override
                            public void onCroped() {
                                TaskUtil.Config config = new TaskUtil.Config();
                                config.mask = true;
                                config.maskMessage = "正在上传";
                                // The upload runs in doInBackground, and its Boolean result is
                                // unboxed in onPostExecute, where the view fields are changed.
                                TaskUtil.execute((Activity) context, config, new TaskUtil.TaskListener(){
                                    @Override
                                    public Object doInBackground(final TaskUtil.CommonTask task) {
                                        return OssService.upload(context, croppedPath, ossKey, new OssService.UploadProgressListener() {
                                            @Override public void onProgress(int progress) {
                                                task.setLoadText("上传 " + progress + "%");
                                            }
                                        });
                                    }
                                    @Override
                                    public void onPostExecute(Object result) {
                                        if ((boolean) result) {
                                            // fileId keeps the path OssService derives from the
                                            // key, not the key itself.
                                            fileId = OssService.getOssPath(ossKey);
                                            // The preview loads the local cropped file, not the
                                            // uploaded copy. Using the application context keeps
                                            // the Glide load from being tied to the activity.
                                            Glide.with(context.getApplicationContext()).load(croppedPath).into(image);
                                            addPanel.setVisibility(View.GONE);
                                            imagePanel.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            Toast.makeText(context, "上传失败请重试", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fileId here makes validate fail again until a new image is uploaded.
                fileId = null;
                addPanel.setVisibility(View.VISIBLE);
                imagePanel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void render(JSONObject model, boolean disabled) {

    }

    @Override
    public void saveDraft(JSONObject draft, File dataDir) {

    }

    @Override
    public void restore(JSONObject draft, File dataDir) {

    }

    @Override
    public void toFormData(JSONObject formData) {
        // Writes null under the bound key when no upload has succeeded.
        formData.put(cfg.jbind, fileId);
    }

    @Override
    public ValidateResult validate() {
        // A failed upload leaves fileId unchanged, so a previously uploaded image still counts as
        // valid.
        if(fileId != null) {
            return ValidateResult.newInstance(true, this);
        }
        else {
            return ValidateResult.newInstance(false, this);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }


    @Override
    public void holdViewModel(ViewModel upstreamModel) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }
}
