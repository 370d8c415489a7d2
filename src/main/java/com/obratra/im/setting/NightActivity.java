/*
 * Stores the night mode choice under the NightMode key: always, auto or off, with auto as the
 * default. isNightMode reads that choice to decide whether night mode applies right now. Picking a
 * mode saves it and restarts the app from WelcomeActivity in a cleared task.
 */
package com.obratra.im.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.im.user.WelcomeActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.core.ViewModel;

import java.util.Calendar;

public class NightActivity extends BaseActivity {

    private ViewModel vm;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, NightActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.night);

        String mode = KeyValueUtil.getString("NightMode", "auto");

        vm = new ViewModel(this);
        // For a known stored mode exactly one flag is true; an unexpected stored value leaves all
        // three false.
        vm.put("always", "always".equals(mode));
        vm.put("auto", "auto".equals(mode));
        vm.put("off", "off".equals(mode));
    }

    public void setMode(View v) {
        // The tapped button's tag names the mode. All three flags are reset first so that only
        // that mode stays selected.
        String mode = v.getTag().toString();
        vm.put("always", false);
        vm.put("auto", false);
        vm.put("off", false);
        vm.put(mode, true);
        KeyValueUtil.put("NightMode", mode);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public static boolean isNightMode() {
        String mode = KeyValueUtil.getString("NightMode", "auto");
        switch (mode) {
            case "always":
                return true;
            case "off":
                return false;
            case "auto":

                // 7点到18点为白天，不启用夜间模式
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Hours 7 through 18 count as day. At 6:59 the hour is 6, so night mode is on; at
                // 18:59 the hour is 18, so it is off.
                if (hour > 6 && hour < 19) {
                    return false;
                }

                return true;
        }

        // Reached only when the stored value is none of the three modes, and such a value is
        // treated as off.
        return false;
    }
}
