/*
 * Collects a new user's head picture, gender and nickname before they can go on. The sid passed to
 * startActivity is read in onCreate and sent with each request. changeHead runs these steps in
 * order: pick an image, crop it to a temporary file, upload it in the background, then register
 * the uploaded file as the head picture. isSetHead records that the upload succeeded, so changeSex
 * stops swapping in a gender placeholder. submit posts the nickname and gender, signs the user in
 * locally and closes; swipe-back and the back key are both disabled.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JFormView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoCompleteActivity extends BaseActivity {
    /**
     * Session id taken from the launching intent; both requests send it as "sid" next to the
     * "_json" payload.
     */
    private String sid;
    /**
     * Becomes true once the server has accepted an uploaded head picture; while false, choosing a
     * gender replaces the picture with a default one.
     */
    private boolean isSetHead = false;

    /**
     * Passes sid as an intent extra under the key that onCreate reads back.
     */
    public static void startActivity(Context from, String sid) {
        Intent intent = new Intent(from, UserInfoCompleteActivity.class);
        intent.putExtra("sid", sid);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_complete);
        setSwipeBackEnable(false);  // 禁止侧滑返回上一个页面

        sid = getIntent().getStringExtra("sid");
    }

    /**
     * Each step is started from the previous step's callback: choose, crop, upload, update on the
     * server. A failed upload shows a toast and leaves the current picture in place.
     */
    public void changeHead(View target) {
        // 选中(拍照)图片
        ImageChooserActivity.startActivity(this, true, 1, new ImageChooserActivity.Listener() {
            @Override
            public void onSelected(List<ImageChooserActivity.ImageItem> result) {
                // Only the first chosen item is used.
                ImageChooserActivity.ImageItem item = result.get(0);
                String sourcePath = item.imageUrl;
                // The crop writes into this temporary local file, which then becomes the upload
                // source. The same key names the uploaded object and the fileId sent afterwards,
                // so the two always agree.
                final String targetPath = Constants.createTmpLocalUrl(UserInfoCompleteActivity.this);
                final String key = OssService.getOssPathKey("png");

                // 裁剪图片
                ImageCoperActivity.startActivity(UserInfoCompleteActivity.this, sourcePath, targetPath, new ImageCoperActivity.Listener() {
                    @Override
                    public void onCroped() {
                        // 上传图片
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";
                        // The mask keeps a blocking message up during the upload; the progress
                        // callback rewrites its text, e.g. a percent of 42 shows "上传 42%".
                        TaskUtil.execute(UserInfoCompleteActivity.this, config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(TaskUtil.CommonTask task) {
                                return OssService.upload(UserInfoCompleteActivity.this, targetPath, key, new OssService.UploadProgressListener() {
                                    @Override
                                    public void onProgress(int percent) {
                                        task.setLoadText("上传 " + percent + "%");
                                    }
                                });
                            }

                            @Override
                            public void onPostExecute(Object r) {
                                // The background result is read as a Boolean success flag; the
                                // server update is made only when it is true.
                                Boolean isSuccess = (Boolean) r;
                                if (isSuccess) {
                                    // 修改用户头像
                                    JSONObject params = new JSONObject();
                                    // The server receives the OSS path built from the upload key,
                                    // not the local file path.
                                    params.put("fileId", OssService.getOssPath(key));

                                    Map<String, String> nativeParams = new HashMap<>();
                                    nativeParams.put("sid", sid);
                                    nativeParams.put("_json", params.toJSONString());

                                    RequestConfig requestConfig = new RequestConfig();
                                    requestConfig.mask = true;

                                    Http.requestNative(UserInfoCompleteActivity.this, "/user/head/update/v1", nativeParams, requestConfig, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject json, String timestamp) {
                                            JSONObject object = json.getJSONObject("object");
                                            String smallHeadUrl = object.getString("smallHeadUrl");
                                            // Shows the small head URL returned by the server
                                            // rather than the local crop, so the picture matches
                                            // what was stored.
                                            Glide.with(getApplicationContext()).load(smallHeadUrl).into(getView(R.id.head, ImageView.class));
                                            Toast.makeText(UserInfoCompleteActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                            isSetHead = true;
                                        }
                                    });
                                } else {
                                    Toast.makeText(UserInfoCompleteActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Offers two choices: index 0 stores tag "1" and index 1 stores tag "0". submit sends that tag
     * as sex.
     */
    public void changeSex(View target) {
        DialogUtil.list(this, "选择性别", new String[]{"男", "女"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String value) {
                getView(R.id.gender, TextView.class).setText(value);
                getView(R.id.gender, TextView.class).setTag(index == 0 ? "1" : "0");
                // Placeholder pictures follow the list order: index 0 uses the male drawable and
                // index 1 the female one.
                if (!isSetHead) {
                    getView(R.id.head, ImageView.class).setImageResource(new int[] {R.drawable.userinfo_complete_male, R.drawable.userinfo_complete_female}[index]);
                }
            }
        });
    }

    /**
     * When the form returns null data, nothing is sent.
     */
    public void submit(View target) {
        JSONObject data = getView(R.id.form, JFormView.class).getFormData();
        if (data == null) return;

        RequestConfig config = new RequestConfig();
        config.mask = true;

        // 封装参数
        JSONObject params = new JSONObject();
        params.put("nickName", data.getString("nickName"));
        // The sex value comes from the tag written by changeSex, not from the text shown.
        params.put("sex", getView(R.id.gender, TextView.class).getTag());

        Map<String, String> nativeParams = new HashMap<>();
        nativeParams.put("sid", sid);
        nativeParams.put("_json", params.toJSONString());

        Http.requestNative(this, "/user/info/update/v1", nativeParams, config, new Response() {
            @Override
            public void onSuccess(JSONObject json, String timestamp) {
                JSONObject object = json.getJSONObject("object");
                long userId = object.getLongValue("userId");
                String smallHeadUrl = object.getString("smallHeadUrl");
                String nickName = object.getString("nickName");
                String mobile = object.getString("mobile");

                // Stores the session and the returned profile locally before closing, so later
                // screens see a signed-in user.
                UserService.signin(UserInfoCompleteActivity.this, sid, userId, smallHeadUrl, nickName, mobile);

                finish();
            }
        });
    }

    /**
     * Left empty so the back key does nothing; with swipe-back also disabled, the screen is left
     * through submit.
     */
    @Override
    public void onBackPressed() {

    }
}
