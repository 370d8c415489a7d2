/*
 * Edits one company's profile. The company details are loaded into a view model, and the user can
 * then change the logo, name, category and type. The logo change chains three steps: pick one
 * image, crop it into a temp file, then upload it in a background task, keeping the stored path in
 * companyLogoOssKey until submit sends it as fileId. A location change sends its own position
 * update as soon as a place is picked and closes the screen on success, separately from submit.
 * companyData and vm are set only when the info request returns a company.
 */
package com.obratra.company;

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

public class CompanyEditActivity extends BaseActivity {

    /**
     * Read from the "companyId" intent extra, 0 when absent, and sent with each request this
     * screen makes.
     */
    private long companyId;
    /**
     * Stays null until the info request returns a company. updateName reads it, so tapping before
     * load or on a deleted company does nothing.
     */
    private JSONObject companyData;
    /**
     * Created only in the info callback, from the company object. The update handlers write the
     * user's choices into it with put.
     */
    private ViewModel vm;
    /**
     * Null until a logo upload succeeds. It then holds the value of OssService.getOssPath(key),
     * not the bare key, and submit sends it as fileId.
     */
    private String companyLogoOssKey;

    /**
     * Puts the id under "companyId", the same extra name onCreate reads back.
     */
    public static void startActivity(Context context, long companyId)  {
        Intent intent = new Intent(context, CompanyEditActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_edit);

        // 获取公司ID
        companyId = getIntent().getLongExtra("companyId", 0);

        // 获取公司详情
        JSONObject params = new JSONObject();
        params.put("companyId", companyId);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.mask = true;
        Http.request(this, "/company/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                JSONObject companyData = response.getJSONObject("company");
                // 公司可能已经被删除
                if (companyData != null) {
                    CompanyEditActivity.this.companyData = companyData;
                    // Joins province, city and county with no separator into one display field.
                    // For example, "P", "C" and "D" become "PCD".
                    companyData.put("address", companyData.getString("province") + companyData.getString("city") + companyData.getString("county"));
                    // vm exists only after this line runs for a non-null company, so it stays null
                    // before the response arrives.
                    vm = new ViewModel(CompanyEditActivity.this, companyData);
                }

            }
        });
    }

    /**
     * Opens the image chooser and uses only the first selected image, at selectedList.get(0), as
     * the crop source.
     */
    public void updateLogo(View view) {
        ImageChooserActivity.startActivity(this, true, 1, new ImageChooserActivity.Listener() {
            @Override
            public void onSelected(List<ImageChooserActivity.ImageItem> selectedList) {

                // 裁剪公司logo
                String logoPath = Constants.createTmpLocalUrl(CompanyEditActivity.this);
                // The cropper writes into logoPath, a fresh temp path. The upload and the Glide
                // preview later read that same file.
                ImageCoperActivity.startActivity(CompanyEditActivity.this, selectedList.get(0).imageUrl, logoPath, new ImageCoperActivity.Listener() {
                    @Override
                    public void onCroped() {

                        // The key is made before the task starts, so both the upload and
                        // onPostExecute use the same key.
                        String key = OssService.getOssPathKey("png");

                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";
                        TaskUtil.execute(CompanyEditActivity.this, config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {
                                // OssService.upload returns the boolean that onPostExecute
                                // unboxes. The progress callback rewrites the mask text, for
                                // example "上传42%".
                                return OssService.upload(CompanyEditActivity.this, logoPath, key, new OssService.UploadProgressListener() {
                                    @Override
                                    public void onProgress(int percent) {
                                        task.setLoadText("上传" + percent + "%");
                                    }
                                });
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                // The cast works only because doInBackground returns the Boolean
                                // from upload. Any other return type would fail here.
                                if ((boolean) result) {
                                    // Shows the local cropped file rather than fetching the
                                    // uploaded copy. The application context is used for Glide's
                                    // lifecycle.
                                    Glide.with(getApplicationContext()).load(logoPath).into((ImageView) findViewById(R.id.companyLogo));
                                    // Set only on success, so a failed upload keeps whatever
                                    // earlier logo path was stored.
                                    companyLogoOssKey = OssService.getOssPath(key);
                                } else {
                                    Toast.makeText(CompanyEditActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens a text editor pre-filled with the loaded name. The value the user submits is written
     * to vm under "name".
     */
    public void updateName(View view) {
        if (companyData == null) {
            return;
        }
        PropertySetActivity.startActivity(this, "修改公司名称", "请输入公司名称", companyData.getString("name"), new PropertySetActivity.Listener() {
            @Override
            public void onSubmited(String value) {
                vm.put("name", value);
            }
        });
    }

    public void updateCategory(View view) {
        // Two fixed choices. The chosen text, not the index i, is stored under "category".
        DialogUtil.list(this, "修改公司类别", new String[]{"总公司", "分公司"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int i, String itemText) {
                vm.put("category", itemText);
            }
        });
    }

    public void updateType(View view) {
        // The options come from StaticDataUtil, and the selected text is stored under "type".
        DialogUtil.list(this, "修改公司类型", StaticDataUtil.getCompanyTypes(this), new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int i, String itemText) {
                vm.put("type", itemText);
            }
        });
    }

    /**
     * Builds the position update from the picked POI and sends it at once, without waiting for
     * submit.
     */
    public void updateLocation(View view) {
        MapActivity.startActivity(this, 0, 0, true, new MapActivity.Listener() {
            @Override
            public void onPlaceSelected(final PoiItem poiItem, Bitmap snapshotBitmap) {

                final JSONObject params = new JSONObject();
                params.put("companyId", companyId);
                params.put("latitude", poiItem.getLatLonPoint().getLatitude());
                params.put("longitude", poiItem.getLatLonPoint().getLongitude());
                params.put("province", poiItem.getProvinceName());
                params.put("city", poiItem.getCityName());
                // The POI's administrative-area name (getAdName) fills the county field.
                params.put("county", poiItem.getAdName());
                // Snippet and title are joined with no separator, for example "S" + "T" gives
                // "ST". The success handler shows this text in locationName.
                params.put("location", poiItem.getSnippet() + poiItem.getTitle());

                // 显示地图缩略图
                ImageView locationImage = getView(R.id.locationImage, ImageView.class);
                // locationImagePath is set or cleared here, before the upload task reads it. Without
                // a snapshot the upload is skipped and the update is sent without one.
                if (snapshotBitmap != null) {
                    // Creates a fresh temp file for the snapshot, which the background task
                    // uploads.
                    locationImagePath = Constants.createTmpLocalUrl(CompanyEditActivity.this);
                    try {
                        ImageUtil.writeBitmapToFile(locationImagePath, snapshotBitmap, Bitmap.CompressFormat.PNG);
                    } catch (IOException e) {
                        // A write failure is only printed. Execution continues with
                        // locationImagePath still set.
                        e.printStackTrace();
                    }
                    locationImage.setImageBitmap(snapshotBitmap);
                    locationImage.setVisibility(View.VISIBLE);
                } else {
                    locationImagePath = null;
                    locationImage.setVisibility(View.GONE);
                }

                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                TaskUtil.execute(CompanyEditActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        // The result has three meanings: "" means there is no snapshot to send,
                        // null means the upload failed, and any other string is the stored path.
                        if (locationImagePath == null) {
                            return "";
                        }
                        // 上传位置快照
                        String key = OssService.getOssPathKey("png");
                        // Uses the upload overload without a progress listener, so the mask shows
                        // no percentage.
                        boolean ok = OssService.upload(CompanyEditActivity.this, locationImagePath, key);
                        if (ok) {
                            return OssService.getOssPath(key);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object locationSnapshotUrl) {
                        // 图片上传成功
                        if (locationSnapshotUrl != null) {
                            // The position update is sent only after the snapshot upload succeeds,
                            // or without a snapshot when the map gave none.
                            if (!"".equals(locationSnapshotUrl)) {
                                // Adds the snapshot path only for a real upload. The "" case sends
                                // the update without locationSnapshot.
                                params.put("locationSnapshot", (String) locationSnapshotUrl);
                            }

                            // 修改公司客户端
                            RequestConfig requestConfig = new RequestConfig();
                            requestConfig.mask = true;
                            // On success the location text is updated and the screen closes. Any
                            // form edits not yet submitted are not sent.
                            Http.request(CompanyEditActivity.this, "/company/position/update/v1", params, requestConfig, new Response() {
                                @Override
                                public void onSuccess(JSONObject response, String msg) {
                                    getView(R.id.locationName, TextView.class).setText(params.getString("location"));
                                    Toast.makeText(CompanyEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                        // 图片上传失败
                        else {
                            // A null result means the snapshot upload failed, so no position
                            // request is sent.
                            Toast.makeText(CompanyEditActivity.this, "上传公司地点图片失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Written on the main thread just before the upload task starts, and read inside
     * doInBackground.
     */
    private String locationImagePath;

    /**
     * Reads the form only from inside the keyboard-hide callback, so the form is collected after
     * the keyboard is gone.
     */
    public void submit(View view) {
        // 取消键盘焦点
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                // 获取form表单所有输入
                JSONObject params = getView(R.id.form, JFormView.class).getFormData();
                // When getFormData returns null, nothing is sent and the screen stays open.
                if (params != null) {
                    params.put("companyId", companyId);

                    // 当用户修改了logo，一起提交
                    if (companyLogoOssKey != null) {
                        // Added only after a successful logo upload. Otherwise the request carries
                        // no fileId.
                        params.put("fileId", companyLogoOssKey);
                    }

                    // 修改公司客户端
                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(CompanyEditActivity.this, "/company/info/update/v1", params, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject response, String msg) {
                            Toast.makeText(CompanyEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // Closes the edit screen after the server accepts the update.
                            finish();
                        }
                    });
                }
            }
        });
    }

}
