package com.obratra.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.im.main.MainActivity;
import com.valretro.juicer.view.JGridView;
import com.valretro.juicer.view.JListView;
import com.obratra.app.util.UserService;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Steps the company and project tests share: the map picker's answer, form fields, lists, api calls. */
class OrgKit {

    /**
     * The map SDK can't locate or draw here: once the caller has opened MapActivity, the place is
     * handed back as MapActivity's ok() does after the SDK's snapshot.
     */
    static void pickPlace(Activity caller, String title, String city) throws Exception {
        pickPlace(caller, title, city, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    /** The place with the map's snapshot, or with none, as MapActivity hands back a place typed as an address. */
    static void pickPlace(Activity caller, String title, String city, Bitmap snapshot) throws Exception {
        MapActivity map = AppDriver.next(caller);
        Field field = MapActivity.class.getDeclaredField("listener");
        field.setAccessible(true);
        MapActivity.Listener listener = (MapActivity.Listener) field.get(null);
        PoiItem poi = new PoiItem("poi", new LatLonPoint(30.27, 120.15), title, "文三路");
        poi.setProvinceName("浙江省");
        poi.setCityName(city);
        poi.setAdName("西湖区");
        map.finish();
        listener.onPlaceSelected(poi, snapshot);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, for animations. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The visible text view under the view that shows the text, else null. */
    static TextView text(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The form view bound to the key, e.g. field(activity, "name"). */
    @SuppressWarnings("unchecked")
    static <T extends View> T field(Activity activity, String jbind) {
        for (JuicerView view : Juicer.selectJViews(activity.getWindow().getDecorView(), false)) {
            if (jbind.equals(view.getConfig().jbind)) {
                return (T) view;
            }
        }
        throw new AssertionError("no field " + jbind);
    }

    /** The page an intent opens: a web app's url, or a browser's. */
    static String url(Intent intent) {
        return intent.getStringExtra("url") != null ? intent.getStringExtra("url") : intent.getDataString();
    }

    /** Waits until the activity starts another, and answers the intent. */
    static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        AppDriver.waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Clicks (or long-clicks) the row of a list whose data has the value under the key. */
    static void row(JListView list, String key, String value, boolean longClick) {
        AppDriver.waitFor(() -> index(list, key, value) >= 0);
        int i = index(list, key, value);
        View view = list.getAdapter().getView(i, null, list);
        if (longClick) {
            list.getOnItemLongClickListener().onItemLongClick(list, view, i + list.getHeaderViewsCount(), i);
        } else {
            list.performItemClick(view, i + list.getHeaderViewsCount(), i);
        }
        idle();
    }

    private static int index(JListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((JListView.ListItem) list.getAdapter().getItem(i)).viewData.getString(key))) return i;
        }
        return -1;
    }

    /** On the main screen's app tab, opens the app of the current org's grid that has the label. */
    static void openApp(MainActivity main, String label) {
        main.findViewById(R.id.tab_app).performClick();
        JGridView grid = main.findViewById(R.id.grid);
        int[] at = {-1};
        AppDriver.waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (label.equals(grid.getAdapter().getItem(i).viewData.getString("appLabel"))) return (at[0] = i) >= 0;
            }
            return false;
        });
        grid.performItemClick(grid.getAdapter().getView(at[0], null, grid), at[0], at[0]);
        idle();
    }

    /** Sets the text of a screen's PropertySetActivity, started by the caller, and submits it. */
    static void setProperty(Activity caller, String value) throws Exception {
        Activity set = AppDriver.next(caller);
        ((EditText) set.findViewById(R.id.value)).setText(value);
        ((PropertySetActivity) set).submit(null);
        idle();
    }

    /** Brings the activity back to the front, as when the screen it opened closes. */
    static void resume(Activity activity) {
        new Instrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Posts as the signed-in user of this device. */
    static JSONObject api(String path, Object... keysAndValues) throws Exception {
        return AppDriver.api(UserService.getSid(RuntimeEnvironment.getApplication()), path, AppDriver.json(keysAndValues));
    }
}
