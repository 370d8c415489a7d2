/*
 * This screen edits an existing project. It loads the project from the server and binds it to a
 * ViewModel form. The name and type pickers write straight into that form. A new logo is chosen,
 * cropped, uploaded to OSS, and its path is kept for the final submit. A location change is a
 * separate flow: the map snapshot may be uploaded, the position endpoint is called, and the screen
 * then closes on its own. projectData and vm are assigned only when the initial load succeeds, so
 * updateName and updateType rely on that load having finished first. projectLogoOssKey links the
 * logo upload to submit.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.obratra.app.util.StaticDataUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JFormView;

import java.io.IOException;
import java.util.List;

public class ProjectEditActivity extends BaseActivity {
    /**
     * Raw project JSON from the load; only updateName reads it, to get the current name.
     */
    private JSONObject projectData;
    /**
     * Form model built over the loaded project; the pickers write into it with put, and submit
     * reads the form back through JFormView.
     */
    private ViewModel vm;
    private long projectId;
    /**
     * Full OSS path of the newly uploaded logo; it stays null until an upload succeeds and is sent
     * as fileId.
     */
    private String projectLogoOssKey;
    /**
     * Temp file holding the latest map snapshot, or null when the map picker gave no snapshot.
     */
    private String locationImagePath;

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ProjectEditActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_edit);

        // 取出项目id
        projectId = getIntent().getLongExtra("projectId", 0);

        // 加载项目数据
        JSONObject reqData = new JSONObject();
        reqData.put("projectId", projectId);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.mask = true;
        Http.request(this, "/project/info/v1", reqData, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONObject project = data.getJSONObject("project");
                if (project != null) {
                    // The display address joins province, city and county with no separator, so
                    // "A", "B" and "C" become "ABC".
                    projectData = project;
                    // 准备项目地址文本
                    project.put("address", project.getString("province") + project.getString("city") + project.getString("county"));
                    // 绑定到视图
                    vm = new ViewModel(ProjectEditActivity.this, project);
                }
            }
        });
    }

    public void updateLogo(View view) {
        // 选择LOGO图片
        ImageChooserActivity.startActivity(this, true, 1, new ImageChooserActivity.Listener() {
            @Override
            public void onSelected(List<ImageChooserActivity.ImageItem> items) {
                // 裁剪LOGO图片
                final String cropedImage = Constants.createTmpLocalUrl(ProjectEditActivity.this);
                // The cropper writes into the temp path created just above, and that same path is
                // both uploaded and shown as the preview.
                ImageCoperActivity.startActivity(ProjectEditActivity.this, items.get(0).imageUrl, cropedImage, new ImageCoperActivity.Listener() {
                    @Override
                    public void onCroped() {
                        // The key is made once, before the task runs, so the upload and the stored
                        // OSS path refer to the same object.
                        final String imageKey = OssService.getOssPathKey("png");
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";
                        TaskUtil.execute(ProjectEditActivity.this, config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {
                                return OssService.upload(ProjectEditActivity.this, cropedImage, imageKey, new OssService.UploadProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        // Upload progress replaces the loading text, so a progress
                                        // of 45 shows "上传45%".
                                        task.setLoadText("上传" + progress + "%");
                                    }
                                });
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                // 显示到视图
                                if ((Boolean) result) {
                                    // The preview is loaded from the local cropped file, not from
                                    // OSS. The application context is passed to Glide.
                                    Glide.with(getApplicationContext()).load(cropedImage).into((ImageView) findViewById(R.id.projectLogo));
                                    // The key is set only on success, so a failed upload keeps any
                                    // earlier logo path and submit sends that instead.
                                    projectLogoOssKey = OssService.getOssPath(imageKey);
                                } else {
                                    Toast.makeText(ProjectEditActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void updateName(View view) {
        // The starting value comes from projectData, which is never updated here, so reopening the
        // editor shows the loaded name, not the last edited one.
        PropertySetActivity.startActivity(this, "修改项目名称", "请输入项目名称", projectData.getString("name"), new PropertySetActivity.Listener() {
            @Override
            public void onSubmited(String value) {
                // 更新到视图属性
                vm.put("name", value);
            }
        });
    }

    public void updateType(View view) {
        // Only the chosen label is stored in the form; the position is ignored.
        DialogUtil.list(this, "修改项目类型", StaticDataUtil.getProjectTypes(this), new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int position, String value) {
                // 更新到视图属性
                vm.put("type", value);
            }
        });
    }

    public void updateLocation(View view) {
        MapActivity.startActivity(this, 0, 0, true, new MapActivity.Listener() {
            @Override
            public void onPlaceSelected(final PoiItem poi, Bitmap mapImage) {
                // 生成表单
                final JSONObject param = new JSONObject();
                param.put("projectId", projectId);
                param.put("latitude", poi.getLatLonPoint().getLatitude());
                param.put("longitude", poi.getLatLonPoint().getLongitude());
                param.put("province", poi.getProvinceName());
                param.put("city", poi.getCityName());
                param.put("county", poi.getAdName());
                // The location text is the POI snippet followed directly by its title.
                param.put("location", poi.getSnippet() + poi.getTitle());

                // 保存地图快照并显示
                ImageView locationImage = getView(R.id.locationImage, ImageView.class);
                if (mapImage != null) {
                    locationImagePath = Constants.createTmpLocalUrl(ProjectEditActivity.this);
                    try {
                        // An IOException is only printed; locationImagePath stays set, so the
                        // background task still tries to upload that file.
                        ImageUtil.writeBitmapToFile(locationImagePath, mapImage, Bitmap.CompressFormat.PNG);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    locationImage.setImageBitmap(mapImage);
                    locationImage.setVisibility(View.VISIBLE);
                } else {
                    // Without a snapshot the path is null, so the upload below is skipped and the
                    // update is sent without a snapshot.
                    locationImagePath = null;
                    locationImage.setVisibility(View.GONE);
                }

                // 上传地图快照到OSS
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                TaskUtil.execute(ProjectEditActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        // The task has three results: "" means there is no snapshot, an OSS path
                        // means the upload succeeded, and null means it failed; onPostExecute
                        // branches on exactly these.
                        if (locationImagePath == null) {
                            return "";
                        }
                        String fileKey = OssService.getOssPathKey("png");
                        if (OssService.upload(ProjectEditActivity.this, locationImagePath, fileKey)) {
                            return OssService.getOssPath(fileKey);
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // Null stops the update and shows an error. "" sends the position without
                        // locationSnapshot, and any other string is attached as the snapshot path.
                        if (result != null) {
                            if (!"".equals(result)) {
                                param.put("locationSnapshot", (String) result);
                            }
                            // 向服务器提交地址
                            RequestConfig config = new RequestConfig();
                            config.mask = true;
                            Http.request(ProjectEditActivity.this, "/project/position/update/v1", param, config, new Response() {
                                @Override
                                public void onSuccess(JSONObject data, String msg) {
                                    // 更新到界面
                                    getView(R.id.locationName, TextView.class).setText(param.getString("location"));
                                    Toast.makeText(ProjectEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        } else {
                            Toast.makeText(ProjectEditActivity.this, "上传项目地点图片失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The keyboard is hidden first, and the form is read only in the hide callback. A null from
     * getFormData sends nothing.
     */
    public void submit(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject param = getView(R.id.form, JFormView.class).getFormData();
                if (param != null) {
                    // 填充项目ID和LOGO资源ID
                    param.put("projectId", projectId);
                    if (projectLogoOssKey != null) {
                        // fileId is added only after a successful logo upload in this session;
                        // otherwise the field is omitted from the update.
                        param.put("fileId", projectLogoOssKey);
                    }
                    // 完成表单提交
                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(ProjectEditActivity.this, "/project/info/update/v1", param, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String msg) {
                            Toast.makeText(ProjectEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // Closes the screen only after the server accepts the update; on
                            // failure the screen stays open with the edits intact.
                            finish();
                        }
                    });
                }
            }
        });
    }

}
