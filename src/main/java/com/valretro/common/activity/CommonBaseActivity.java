/*
 * Adds shared behaviour on top of SwipeBackActivity: window flags and an optional slide transition
 * at create and finish, one-shot callbacks for activity results and runtime permission requests,
 * EventBus events routed by event class to registered handlers, pause/resume forwarded to
 * listeners, and dropping of a touch-down that follows the previous one within 100 ms. The
 * transition setting is a process-wide cache loaded lazily from KeyValueUtil, so it applies to
 * every subclass. Callers arm a pending listener through prepareActivityResult or needPermissions
 * before the platform result arrives, and the matching override consumes and clears it. onDestroy
 * unregisters from EventBus and drops pending listeners.
 */
package com.valretro.common.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.MotionEvent;
import android.view.View;

import com.valretro.common.R;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CommonBaseActivity extends SwipeBackActivity {
    /**
     * Maps an event class to its handler. It is created by the first addEventHandler, which is
     * also when the activity registers with EventBus, so null means not registered.
     */
    private Map<Class<?>, EventHandler> eventHandlerMap;
    /**
     * Single pending result callback; each prepareActivityResult replaces it, and it is cleared
     * when consumed or on destroy.
     */
    protected volatile ActivityResultListener activityResultListener;
    protected volatile PermissionListener permissionListener;

    /**
     * -1 means not yet read; after loading from the key custom_activity_anim it is 0 or 1. Being
     * static, one value is shared by every instance in the process.
     */
    private static int useCustomAnim = -1; //是否使用自定义的转场动画
    private List<OnActivityStateListener> onActivityStateListeners;
    /**
     * Time of the last ACTION_DOWN seen. It starts at construction time, so a touch within 100 ms
     * of creation is dropped as well.
     */
    private long lastClickTime = System.currentTimeMillis();

    public CommonBaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HandlerUtil.init();
        // Content lays out behind the status bar; the light navigation bar flag pairs with the
        // white navigation background set below.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScreenUtil.setStatusFontStyle(this, false);
        ScreenUtil.setNavigationBackgroundColor(this, 0xffffffff);
        // Lazy load of the shared flag; after the first read the stored value is not consulted
        // again unless setCustomActivityAnim changes it.
        if (useCustomAnim == -1) {
            useCustomAnim = KeyValueUtil.getInt("custom_activity_anim", 0);
        }
        if (useCustomAnim == 1) {
            // Enter slides in from the right; finish uses the mirrored pair.
            overridePendingTransition(R.anim.common_activity_slide_in_from_right, R.anim.common_activity_slide_out_to_left);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content-setting overload hands the activity to AndroidBug5497Workaround after the
        // view is in place.
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void finish() {
        // overridePendingTransition has to come right after finish to replace the closing
        // transition.
        super.finish();
        if (useCustomAnim == -1) {
            useCustomAnim = KeyValueUtil.getInt("custom_activity_anim", 0);
        }
        if (useCustomAnim == 1) {
            overridePendingTransition(R.anim.common_activity_slide_in_from_left, R.anim.common_activity_slide_out_to_right);
        }
    }

    public void setCustomActivityAnim(boolean use) {
        // Persists the choice and updates the shared cache, so later transitions of every activity
        // in the process follow it.
        KeyValueUtil.put("custom_activity_anim", use ? 1 : 0);
        useCustomAnim = use ? 1 : 0;
    }

    public boolean isUseCustomAnim() {
        if (useCustomAnim == -1) {
            useCustomAnim = KeyValueUtil.getInt("custom_activity_anim", 0);
        }
        return useCustomAnim == 1;
    }

    /**
     * Takes a View so it can be bound as a click handler, for example from an android:onClick
     * attribute.
     */
    public void back(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null map means addEventHandler registered this activity, so only then is
        // unregister called.
        if (eventHandlerMap != null) {
            eventHandlerMap.clear();
            eventHandlerMap = null;
            EventBus.getDefault().unregister(this);
        }
        // Drops pending callbacks so the destroyed activity no longer holds them.
        this.activityResultListener = null;
        this.permissionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked; every permission result goes to the one pending listener.
        List<String> deniedPermissionList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permissions[i]);
            }
        }

        // The listener is cleared before it is called, so it runs once and may start a new request
        // from inside the callback.
        if (this.permissionListener != null) {
            PermissionListener pl = this.permissionListener;
            this.permissionListener = null;
            // A single denial reports failure; there is no per-permission outcome.
            if (deniedPermissionList.size() > 0) {
                pl.onPermissionFail();
            } else {
                pl.onPermissionSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is ignored. On any result other than RESULT_OK the listener is kept, so it
        // handles the next OK result instead.
        if (resultCode == RESULT_OK && this.activityResultListener != null) {
            ActivityResultListener rl = this.activityResultListener;
            this.activityResultListener = null;
            rl.onActivityResult(data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // With downs at 1000 and 1080 ms, the second is under 100 ms after the first and
            // returns true without dispatch, so the views never see it. Other actions of that
            // gesture still pass through.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                long curTime = System.currentTimeMillis();
                long t = curTime - lastClickTime;
                lastClickTime = curTime;
                if (t < 100) return true;
            }
            return super.dispatchTouchEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }

    public void prepareActivityResult(ActivityResultListener listener) {
        // Call this before starting the activity whose result is wanted; only the latest listener
        // is kept.
        this.activityResultListener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void needPermissions(PermissionListener listener, String... permissions) {
        // Below Marshmallow, permissions are granted at install time, so success is reported at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onPermissionSuccess();
            return;
        }
        // Only permissions not yet granted are requested; if all are granted, success is reported
        // synchronously with no dialog.
        List<String> deniedPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permission);
            }
        }
        if (deniedPermissionList.size() > 0) {
            this.permissionListener = listener;
            // Request code 100 is fixed; onRequestPermissionsResult does not read it.
            requestPermissions(deniedPermissionList.toArray(new String[deniedPermissionList.size()]), 100);
        } else {
            listener.onPermissionSuccess();
        }
    }

    /**
     * Subscribed for Object, so EventBus delivers every posted event. Only events whose exact
     * class has a handler are acted on; a subclass does not match its parent's handler. The
     * handler call is passed to HandlerUtil.updateUI.
     */
    @Subscribe
    public void onEventAsync(final Object event) {
        //接收事件
        final EventHandler eventHandler = this.eventHandlerMap.get(event.getClass());
        if (eventHandler != null) {
            HandlerUtil.updateUI(this, new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... params) {
                    eventHandler.onEventPost(event);
                }
            });
        }
    }

    protected void addEventHandler(Class<?> eventType, EventHandler handler) {
        // The first handler lazily creates the map and registers with EventBus; a second handler
        // for the same class replaces the first.
        if (this.eventHandlerMap == null) {
            this.eventHandlerMap = new HashMap<>();
            EventBus.getDefault().register(this);
        }
        this.eventHandlerMap.put(eventType, handler);
    }

    public <E> E getView(int resId, Class<E> type) {
        // type only sets the return type; the cast is not checked against it here, so a mismatch
        // surfaces where the result is used.
        return (E) findViewById(resId);
    }

    public View getView(int resId) {
        return findViewById(resId);
    }

    public void addOnActivityStateListener(OnActivityStateListener listener) {
        if(this.onActivityStateListeners==null){
            this.onActivityStateListeners = new LinkedList<>();
        }
        // Listeners are called in the order added; one added twice is called twice.
        this.onActivityStateListeners.add(listener);
    }

    public void removeOnActivityStateListener(OnActivityStateListener listener) {
        if(this.onActivityStateListeners==null){
            this.onActivityStateListeners = new LinkedList<>();
        }
        this.onActivityStateListeners.remove(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded after super.onPause, in registration order.
        if(this.onActivityStateListeners!=null && !this.onActivityStateListeners.isEmpty()){
            for(OnActivityStateListener listener:this.onActivityStateListeners){
                listener.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.onActivityStateListeners!=null && !this.onActivityStateListeners.isEmpty()){
            for(OnActivityStateListener listener:this.onActivityStateListeners){
                listener.onResume();
            }
        }
    }

    /**
     * Receivers for the activity's onPause and onResume, called after the framework's own
     * handling.
     */
    public interface OnActivityStateListener{
        void onPause();
        void onResume();
    }
}
