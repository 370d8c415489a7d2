/*
 * Startup screen that loads version data, then asks for the phone-state permission and routes the
 * user onward. Loading runs in a background task held to a minimum of about one second, and its
 * completion calls permission(). Once the permission is granted a flash screen runs. When it
 * finishes, the stored sid decides between the sign-in screen and the main screen; the main screen
 * also receives any saved push message.
 */
package com.obratra.im.user;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.ObraTraApplication;
import com.obratra.app.util.UserService;
import com.obratra.im.main.MainActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.TaskUtil;
import com.webapp.core.WebappContext;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Status and skipSetTheme are set before super.onCreate, so they are already in place when
		// the base class's onCreate runs.
		ObraTraApplication.AppStatus = ObraTraApplication.AppStatus_Normal;
		skipSetTheme = true;
		super.onCreate(savedInstanceState);

		setSwipeBackEnable(false);  // 禁止侧滑返回上一个页面

		if (isUseCustomAnim()) overridePendingTransition(R.anim.common_activity_fade_in, R.anim.common_activity_fade_out);

        TaskUtil.execute(this, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                // Time in the background, including the 300 ms pause, is padded up to one second.
                long currentTs = System.currentTimeMillis();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                WebappContext.loadVersionList(WelcomeActivity.this, false);

                // This is elapsed time minus 1000 ms; a negative value is the remaining wait. E.g.
                // 400 ms elapsed gives -600, and the thread sleeps another 600 ms. Loads longer
                // than a second add no wait.
                long ts = (System.currentTimeMillis() - currentTs) - 1000;
                if (ts < 0) {
                    try {
                        Thread.sleep(ts * -1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                // Permission is requested only after the timed load has finished.
                WelcomeActivity.this.permission();
            }
        });
	}

    @Override
    public void onBackPressed() {

    }

    private void permission() {
        PermissionUtil.requestPhoneState(this, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                // 启动欢迎页面
                FlashActivity.startActivity(WelcomeActivity.this, new FlashActivity.Listener() {
                    @Override
                    public void onFinished() {
                        // 是否已经登录了,如果没有登录就跳转登录界面
                        String sid = UserService.getSid(WelcomeActivity.this);
                        // A missing sid and an empty sid both count as not signed in.
                        if (sid == null || sid.isEmpty()) {
                            // 启动登录页面
                            SigninActivity.startActivity(WelcomeActivity.this, false, false, "");
                            WelcomeActivity.this.finish();
                        } else {
                            // 获取推送的消息
                            String json = KeyValueUtil.getString("PushMessage", null);
                            // The saved push message is removed right after it is read, so a later
                            // start does not hand it over again.
                            KeyValueUtil.remove("PushMessage");
                            MainActivity.startActivity(WelcomeActivity.this, json);
                            WelcomeActivity.this.finish();
                        }
                    }
                });
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(WelcomeActivity.this, "为确保应用正常运行, 请为应用授权再使用", Toast.LENGTH_SHORT).show();
                // Asks again after every refusal while Android still asks the user; the app does not
                // go further without this permission, so once the user has said not to ask again it
                // closes.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    permission();   // 再次请求权限
                } else {
                    finish();
                }
            }
        });
    }
}
