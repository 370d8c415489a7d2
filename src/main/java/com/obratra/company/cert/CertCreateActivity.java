/*
 * Collects a new certificate's fields from a form view and submits them to the certificate add
 * endpoint for one company. submit first hides the keyboard and reads the form only in the hide
 * callback. When getFormData returns null nothing is sent. On success it posts ListRefresh on the
 * default EventBus, shows a toast and closes the screen.
 */
package com.obratra.company.cert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JPrivacyEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CertCreateActivity extends BaseActivity {
    private static final String tag = CertCreateActivity.class.getSimpleName();

    private long companyId;

    public static void startActivity(Context context, long companyId) {
        Intent intent = new Intent(context, CertCreateActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_cert_create);

        companyId = getIntent().getLongExtra("companyId", 0L);

        // Scopes the privacy and attachment editors to the same company the certificate is created
        // for.
        getView(R.id.privacy, JPrivacyEditView.class).setCompanyId(companyId);
        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(true, companyId);
    }

    public void submit(View view) {
        // The form is read only after the keyboard has finished hiding, not directly in the click.
        KeyboardUtil.hide(CertCreateActivity.this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject data = getView(R.id.form, JFormView.class).getFormData();
                if (data != null) {
                    // Maps the reminder-period labels the form returns to day counts; e.g. the
                    // one-month label becomes 30. A label not in the map, or no value, leaves
                    // remindDay null.
                    Map<String, Integer> maps = new HashMap<>();
                    maps.put("一周", 7);
                    maps.put("一个月", 30);
                    maps.put("一季度", 90);
                    maps.put("半年", 180);
                    maps.put("一年", 365);

                    data.put("companyId", companyId);
                    data.put("remindDay", maps.get(data.get("remindDay")));

                    // Logs the whole payload, pretty-printed, after companyId and remindDay are
                    // filled in.
                    Log.d(tag, JSON.toJSONString(data, true));

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CertCreateActivity.this, "/company/certificate/add/v1", data, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String msg) {
                            // ListRefresh is the event type that CertListActivity and
                            // ApproveListActivity register handlers for to reload their lists.
                            EventBus.getDefault().post(new EventSystem.ListRefresh());
                            Toast.makeText(CertCreateActivity.this, "证书添加成功", Toast.LENGTH_SHORT).show();
                            CertCreateActivity.this.finish();
                        }
                    });
                }
            }
        });
    }
}
