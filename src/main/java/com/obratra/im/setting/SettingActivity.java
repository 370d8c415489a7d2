/*
 * Main settings screen that links to notification settings, the about page, cache clearing and
 * background-run guidance. It also toggles custom activity animations and signs the user out. The
 * background-run hint stays visible until the user opens that guidance once. autorun clears the
 * CacheKey_NotifyAutoRun flag, and onResume hides the hint whenever the flag is false.
 */
package com.obratra.im.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.ScreenUtil;

public class SettingActivity extends BaseActivity {

    /**
     * The key is prefixed with this class's name. A missing value reads as true, so the hint shows
     * until autorun first stores false.
     */
    public static final String CacheKey_NotifyAutoRun = SettingActivity.class.getName() + "_NotifyAutoRun";

    private Switch customAnim;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.setting);

        customAnim = getView(R.id.customAnim, Switch.class);
        // The listener is attached before setChecked. When the saved value is on, restoring the
        // switch also calls setCustomActivityAnim with that same value.
        customAnim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCustomActivityAnim(isChecked);
            }
        });
        customAnim.setChecked(isUseCustomAnim());
    }

    @Override
    protected void onResume() {
        // The flag is checked on every resume, so returning from AutoRunActivity already hides the
        // hint.
        super.onResume();

        boolean notify = KeyValueUtil.getBoolean(CacheKey_NotifyAutoRun, true);
        getView(R.id.autoRunNotify).setVisibility(notify ? View.VISIBLE : View.GONE);
    }

    public void msgNotify(View view) {
        MobileUtil.openNotificationSetting(this);
    }

    public void about(View view) {
        AboutActivity.startActivity(this);
    }

    public void signout(View view) {
        DialogUtil.confirm(this, "确定要退出吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                if (confirm) {
                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    // UserService.signout runs only in onSuccess, that is, only after the server
                    // accepts the logout request.
                    Http.request(SettingActivity.this, "/account/session/logout/v1", null, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject result, String message) {
                            UserService.signout(SettingActivity.this, false, "");
                        }
                    });
                }
            }
        });

    }

    public void clearCache(View view) {
        ClearCacheActivity.startActivity(this);
    }

    public void autorun(View v) {
        // The flag is stored before navigating, so the hint stays hidden even if the user leaves
        // the guidance without changing anything.
        KeyValueUtil.put(CacheKey_NotifyAutoRun, false);
        AutoRunActivity.startActivity(this);
    }
}
