/*
 * Loads the signed-in user by uid from user_info_v1 and shows head, nickname, sex and mobile
 * through render. changeHead, changeNickname and changeSex each collect a value through a chooser,
 * an input dialog or a list. All three end in update, which sends that one field to an update
 * endpoint, re-renders from the returned user and posts UserRefresh on EventBus. The head path
 * runs strictly in order: choose an image, crop it into a temporary file, upload it in a
 * background task with progress, then send the stored path as fileId.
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
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.core.Api;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The signed-in user's own profile: head, nickname, sex and mobile. Each change is saved at once
 * and announced with UserRefresh, so the main screen reloads the user.
 */
public class ProfileActivity extends BaseActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        JSONObject params = new JSONObject();
        // The uid comes from the stored session, so this screen expects a signed-in user; after
        // sign-out it would send 0.
        params.put("userId", UserService.getUid(this));
        Http.request(this, Api.user_info_v1, params, new Response() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                render(result.getJSONObject("object"));
            }
        });
    }

    /**
     * sex is "1" for male and "0" for female, as the profile-completion screen sends it.
     */
    private void render(JSONObject user) {
        // Glide is tied to the application context here, not to this activity.
        Glide.with(getApplicationContext()).load(user.getString("smallHeadUrl")).into(getView(R.id.head, ImageView.class));
        getView(R.id.nickname, TextView.class).setText(user.getString("nickName"));
        // Any other or missing sex value leaves the field blank. For example, "1" shows 男, "0"
        // shows 女, and null shows an empty text.
        getView(R.id.sex, TextView.class).setText("1".equals(user.getString("sex")) ? "男" : "0".equals(user.getString("sex")) ? "女" : "");
        getView(R.id.mobile, TextView.class).setText(user.getString("mobile"));
    }

    /**
     * Choose one image, crop it square, upload it, then set it as the head.
     */
    public void changeHead(View view) {
        ImageChooserActivity.startActivity(this, true, 1, new ImageChooserActivity.Listener() {
            @Override
            public void onSelected(List<ImageChooserActivity.ImageItem> images) {
                // The temp path and the OSS key are created once, before cropping. The cropper
                // writes to targetPath, and the upload and the later fileId both reuse the same
                // key.
                final String targetPath = Constants.createTmpLocalUrl(ProfileActivity.this);
                final String key = OssService.getOssPathKey("png");
                // The chooser was opened for a single image, so only the first entry is cropped.
                ImageCoperActivity.startActivity(ProfileActivity.this, images.get(0).imageUrl, targetPath, new ImageCoperActivity.Listener() {
                    @Override
                    public void onCroped() {
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.maskMessage = "正在上传";
                        TaskUtil.execute(ProfileActivity.this, config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {
                                // Runs off the main thread. Its Boolean answer is handed to
                                // onPostExecute, which runs back on the main thread.
                                return OssService.upload(ProfileActivity.this, targetPath, key, new OssService.UploadProgressListener() {
                                    @Override
                                    public void onProgress(int percent) {
                                        // The mask text follows the upload, for example "上传 40%".
                                        task.setLoadText("上传 " + percent + "%");
                                    }
                                });
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                // The upload's answer is read as a Boolean. True means the file is
                                // stored under key, and only then is the head changed on the
                                // server.
                                if ((boolean) result) {
                                    JSONObject params = new JSONObject();
                                    // The server receives the full OSS path built from key, never
                                    // the local file path.
                                    params.put("fileId", OssService.getOssPath(key));
                                    update(Api.user_head_update_v1, params);
                                } else {
                                    Toast.makeText(ProfileActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void changeNickname(View view) {
        // The dialog starts from the nickname currently shown on screen, not from a fresh server
        // copy.
        DialogUtil.input(this, "修改昵称", getView(R.id.nickname, TextView.class).getText().toString(), new DialogUtil.OnInputListener() {
            @Override
            public void onInput(String text) {
                // Empty input is dropped here, so the nickname cannot be cleared through this
                // dialog.
                if (StringUtil.isEmpty(text)) {
                    return;
                }
                JSONObject params = new JSONObject();
                params.put("nickName", text);
                update(Api.user_info_update_v1, params);
            }
        });
    }

    public void changeSex(View view) {
        DialogUtil.list(this, "选择性别", new String[]{"男", "女"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String value) {
                JSONObject params = new JSONObject();
                // Index 0 (男) is sent as "1" and index 1 (女) as "0", the same encoding render
                // reads back.
                params.put("sex", index == 0 ? "1" : "0");
                update(Api.user_info_update_v1, params);
            }
        });
    }

    /**
     * Both update endpoints answer with the whole changed user as "object".
     */
    private void update(String api, JSONObject params) {
        RequestConfig config = new RequestConfig();
        config.mask = true;
        Http.request(this, api, params, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                // The screen is redrawn from the server's returned user, so it shows what was
                // actually saved, including the fields that were not in params.
                render(result.getJSONObject("object"));
                // Posted only after a successful save; screens listening for UserRefresh reload
                // the user then.
                EventBus.getDefault().post(new EventSystem.UserRefresh());
            }
        });
    }
}
