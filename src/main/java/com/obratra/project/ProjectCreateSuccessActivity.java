/*
 * Shown after a project is created, this screen draws the project's QR code off the UI thread and
 * offers three ways to invite people: sharing a link, sending the project card to chosen contacts,
 * or texting a link. The share and SMS routes each ask the server for a new invite and build the
 * URL from the returned inviteId. The friend route sends the card to the chosen users directly.
 * All handlers use the projectId read once in onCreate. The finish button can first request a
 * project group before the screen closes.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.WriterException;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.util.ShareUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;
import com.galtevik.util.QRCodeUtil;

import java.util.List;

public class ProjectCreateSuccessActivity extends BaseActivity {
    /**
     * Project id taken from the launching intent, or 0 if the extra is absent; it is sent as
     * projectId, or as cardId for the friend route, in every request here.
     */
    private long projectId;

    /**
     * The extra key must match the "projectId" key read back in onCreate.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ProjectCreateSuccessActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_create_success);
        projectId = getIntent().getLongExtra("projectId", 0);

        // 显示二维码
        TaskUtil.execute(this, null, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                try {
                    // The QR code is a square of 200dp converted to pixels, so at a density of 3.0
                    // each side is 600px.
                    int size = PixUtil.dip2px(ProjectCreateSuccessActivity.this, 200);
                    String content = Constants.getProjectCardQRcode(projectId);
                    // A WriterException yields null instead of a bitmap, which onPostExecute
                    // checks, so the image view stays empty rather than failing.
                    return QRCodeUtil.createQRImage(content, size, size);
                } catch (WriterException e) {
                    return null;
                }
            }
            @Override
            public void onPostExecute(Object result) {
                if (result != null) {
                    getView(R.id.qrcode, ImageView.class).setImageBitmap((Bitmap) result);
                }
            }
        });
    }

    /**
     * Each tap creates a fresh invite on the server; the share sheet's title and text come from
     * the server's invite object, and only the URL is built locally.
     */
    public void shareInvite(View view) {
        // 创建邀请并显示分享窗
        JSONObject reqData = new JSONObject();
        reqData.put("projectId", projectId);
        RequestConfig config = new RequestConfig();
        config.mask = true;
        Http.request(this, "/project/invite/add/v1", reqData, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                // 分享邀请链接
                JSONObject invite = data.getJSONObject("invite");
                // If the response carries no invite object, the tap ends silently with no share
                // sheet and no message.
                if (invite != null) {
                    String title = invite.getString("title");
                    String content = invite.getString("content");
                    String url = Constants.getProjectInviteUrl(invite.getLongValue("inviteId"));
                    ShareUtil.share(ProjectCreateSuccessActivity.this, title, content, url);
                }
            }
        });
    }

    public void friendInvite(View view) {
        // 选择好友，给对方发送项目名片
        SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> items) {
                JSONArray toArray = new JSONArray();
                // Every chosen person becomes a single-user recipient with group set to false; an
                // empty selection still sends the request with an empty toArray.
                for (SelectPeopleActivity.PeopleItem item : items) {
                    JSONObject user = new JSONObject();
                    user.put("group", false);
                    user.put("toId", item.userId);
                    toArray.add(user);
                }
                JSONObject data = new JSONObject();
                // The card id sent here is the project id itself.
                data.put("cardId", projectId);
                data.put("toArray", toArray);
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(ProjectCreateSuccessActivity.this, "/message/sendProjectCard/v1", data, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        Toast.makeText(ProjectCreateSuccessActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Uses the same invite endpoint as shareInvite but keeps only the URL, passing null as the SMS
     * recipient so the user picks one.
     */
    public void smsInvite(View view) {
        // 创建邀请并打开短信
        JSONObject reqData = new JSONObject();
        reqData.put("projectId", projectId);
        RequestConfig config = new RequestConfig();
        config.mask = true;
        Http.request(this, "/project/invite/add/v1", reqData, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                // 短信发送邀请链接
                JSONObject invite = data.getJSONObject("invite");
                if (invite != null) {
                    String url = Constants.getProjectInviteUrl(invite.getLongValue("inviteId"));
                    String smsText = "我邀请你加入工程派项目 " + url;
                    MobileUtil.openSms(ProjectCreateSuccessActivity.this, null, smsText);
                }
            }
        });
    }

    /**
     * Clicks on the row toggle the checkbox; its state is read only when finish(View) runs.
     */
    public void autoCreateGroup(View view) {
        getView(R.id.autoCreateGroup, CheckBox.class).toggle();
    }

    /**
     * This overload of finish takes the button's View. When the box is checked the screen stays
     * open until the group request succeeds; otherwise it closes at once.
     */
    public void finish(View view) {
        boolean autoCreateGroup = getView(R.id.autoCreateGroup, CheckBox.class).isChecked();
        if (autoCreateGroup) {
            JSONObject reqData = new JSONObject();
            reqData.put("projectId", projectId);
            RequestConfig config = new RequestConfig();
            config.mask = true;
            Http.request(this, "/project/group/add/v1", reqData, config, new Response() {
                @Override
                public void onSuccess(JSONObject data, String msg) {
                    // Calls the no-argument Activity.finish(), not this View overload, so the
                    // activity really closes.
                    finish();
                }
            });
        } else {
            finish();
        }
    }

}
