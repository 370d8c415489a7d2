/*
 * Guides the user to the system setting that lets the app keep running in the background. It first
 * tries to open the device's own manager through MobileUtil. If that fails, it asks for
 * confirmation and falls back to a brand-specific help page in the browser.
 */
package com.obratra.im.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;

public class AutoRunActivity extends BaseActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, AutoRunActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_run);
    }

    public void openAutuRun(final View v) {
        // openAutoRunManager returns false when it could not jump to the system page, and only
        // then is the help prompt shown.
        if (!MobileUtil.openAutoRunManager(this)) {
            DialogUtil.confirm(this, "您当前的设备无法成功跳转到系统后台运行设置，是否打开帮助?", new DialogUtil.OnConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if (confirm) {
                        openHelp(v);
                    }
                }
            });
        }
    }

    public void openHelp(View view) {
        // Lower-casing makes the match ignore case, so "Xiaomi" becomes "xiaomi". Any brand other
        // than the three listed gets a toast instead of a page.
        String brand = Build.BRAND.toLowerCase();
        switch (brand) {
            case "xiaomi":
                MobileUtil.openBrowser(this, "http://www.vendor.example/autorun_xiaomi.html");
                break;
            case "huawei":
                MobileUtil.openBrowser(this, "http://www.vendor.example/autorun_huawei.html");
                break;
            case "samsung":
                MobileUtil.openBrowser(this, "http://www.vendor.example/autorun_samsung.html");
                break;
            default:
                Toast.makeText(this, "对不起，您的手机太过小众，我们会继续整理", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
