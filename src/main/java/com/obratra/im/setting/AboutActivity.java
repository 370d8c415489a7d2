package com.obratra.im.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.VersionUtil;
import com.valretro.juicer.core.ViewModel;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

    private ViewModel model;

    /**
     * Static launcher that builds the explicit Intent itself, so callers only pass a Context.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.about);

        getView(R.id.versionName, TextView.class)
                .setText(getResources().getString(R.string.app_name) + " " + VersionUtil.getVersionName(this));

        // The year is read when the screen is created, so the line shows the device clock's
        // current year rather than a fixed one.
        getView(R.id.copyright, TextView.class).setText("Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " 示例科技.");
    }

    public void help(View view) {
        MobileUtil.openBrowser(this, "http://www.vendor.example/tutorial/index.html");
    }

    public void official(View view) {
        MobileUtil.openBrowser(this, "http://www.vendor.example");
    }

    public void update(View view) {

        final JSONObject params = new JSONObject();
        params.put("client", "android");
        params.put("version", VersionUtil.getVersionCode(this));

        RequestConfig config = new RequestConfig();
        config.mask = true;

        Http.request(this, "/config/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String message) {
                // A response without an "object" field is ignored: no update dialog and no toast
                // appear.
                JSONObject obj = result.getJSONObject("object");
                if (obj != null) {
                    JSONObject app = obj.getJSONObject("app");
                    // fastjson's getBooleanValue reads a missing hasNew as false, so such a
                    // response is reported as already being the latest version.
                    if (app.getBooleanValue("hasNew")) {
                        Util.update(AboutActivity.this, app);
                    } else {
                        Toast.makeText(AboutActivity.this, "已经是最新版", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
