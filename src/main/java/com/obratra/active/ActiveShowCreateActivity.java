/*
 * Screen for submitting a contest entry: the user picks a cover image, writes a title and rich
 * content, then submits to /act/show/add/v1. The cover is first uploaded to OSS in a masked
 * background task, and only a successful upload sets coverId. Submitting hides the keyboard and
 * asks for confirmation. It then checks cover, title and content in that order, and on success
 * opens the checking page and closes itself.
 */
package com.obratra.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.RichInputView;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.OssService;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

import java.util.List;

public class ActiveShowCreateActivity extends BaseActivity {

  private static final String tag = ActiveShowCreateActivity.class.getSimpleName();
  /**
   * OSS path of the uploaded cover; null until an upload succeeds, and a later failed upload keeps
   * the previous value.
   */
  private String coverId;

  public static void startActivity(Activity activity) {
    activity.startActivity(new Intent(activity, ActiveShowCreateActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.active_show_create);

    ScreenUtil.setStatusFontStyle(this, true);
  }

  public void selectCover(View view) {
    ImageChooserActivity.startActivity(this, true, 1, new ImageChooserActivity.Listener() {
      @Override
      public void onSelected(List<ImageChooserActivity.ImageItem> array) {
        // A fresh storage key with a png extension is made for each selection, and only the first
        // chosen image is uploaded.
        final String imageKey = OssService.getOssPathKey("png");
        final String imageLocalUrl = array.get(0).imageUrl;

        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;

        TaskUtil.execute(ActiveShowCreateActivity.this, config, new TaskUtil.TaskListener() {

          @Override
          public Object doInBackground(final TaskUtil.CommonTask task) {
            return OssService.upload(ActiveShowCreateActivity.this, imageLocalUrl, imageKey, new OssService.UploadProgressListener() {
              @Override
              public void onProgress(final int progress) {
                // Progress is reported from the upload callback, so the mask text is updated
                // through the UI handler, e.g. 上传 45%.
                HandlerUtil.updateUI(ActiveShowCreateActivity.this, new HandlerUtil.Handle() {
                  @Override
                  public void updateUI(Object... data) {
                    task.setLoadText("上传 " + progress + "%");
                  }
                });
              }
            });
          }

          @Override
          public void onPostExecute(Object data) {
            boolean success = (boolean) data;

            if (success) {
              // coverId is built from the same key used for the upload, so the submitted path
              // points at the stored file.
              coverId = OssService.getOssPath(imageKey);

              ImageView avatar = getView(R.id.cover, ImageView.class);
              // The preview loads the local file, so it appears without fetching the uploaded
              // copy.
              Glide.with(getApplicationContext()).load(imageLocalUrl).transition(new DrawableTransitionOptions().crossFade(200)).into(avatar);
              avatar.setVisibility(View.VISIBLE);

              Toast.makeText(ActiveShowCreateActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(ActiveShowCreateActivity.this, "上传失败请重试", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    });
  }

  public void submit(View view) {
    // The confirm dialog is shown only after the keyboard hide callback fires.
    KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
      @Override
      public void onHided() {
        DialogUtil.confirm(ActiveShowCreateActivity.this, "确定要提交参赛吗?", new DialogUtil.OnConfirmListener() {
          @Override
          public void onConfirm(final boolean confirm) {
            if (confirm) {
              RichInputView inputView = getView(R.id.content, RichInputView.class);

              // Values are gathered into the request object first and checked from there, so each
              // check reads exactly what will be sent.
              JSONObject input = new JSONObject();
              input.put("coverId", coverId);
              input.put("title", inputView.getTitle());
              input.put("contentArray", inputView.getContent());

              // Checks stop at the first failure: with no cover, only the cover toast shows even
              // if the title is also empty.
              if (StringUtil.isEmpty(input.getString("coverId"))) {
                Toast.makeText(ActiveShowCreateActivity.this, "请选择工程秀封面", Toast.LENGTH_SHORT).show();
                return;
              }

              if (StringUtil.isEmpty(input.getString("title"))) {
                Toast.makeText(ActiveShowCreateActivity.this, "请填写工程秀标题", Toast.LENGTH_SHORT).show();
                return;
              }

              if (input.getJSONArray("contentArray").isEmpty()) {
                Toast.makeText(ActiveShowCreateActivity.this, "请添加工程秀内容", Toast.LENGTH_SHORT).show();
                return;
              }

              Log.d(tag, JSON.toJSONString(input, true));

              RequestConfig config = new RequestConfig();
              config.mask = true;
              // The mask covers the screen during the request; only the success case is handled
              // here.
              Http.request(ActiveShowCreateActivity.this, "/act/show/add/v1", input, config, new Response() {
                @Override
                public void onSuccess(JSONObject data, String msg) {
                  Toast.makeText(ActiveShowCreateActivity.this, "你的作品成功提交审核", Toast.LENGTH_SHORT).show();
                  Webapp.openProjectShowChecking(ActiveShowCreateActivity.this);
                  // Finishing after opening the checking page keeps this form out of the back
                  // stack.
                  ActiveShowCreateActivity.this.finish();
                }
              });
            }
          }
        });
      }
    });
  }
}
