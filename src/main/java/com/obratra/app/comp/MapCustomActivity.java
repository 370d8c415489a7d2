/*
 * Collects a typed address for the spot chosen on the map. Province, city and area come from the
 * PoiItem handed in and are shown on screen. On submit they are added to the form data, which is
 * returned through the static listener. startActivity must set both statics before launch, and
 * they are cleared when the screen finishes.
 */
package com.obratra.app.comp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

public class MapCustomActivity extends BaseActivity {

    /**
     * Static hand-off from startActivity, so it must be set before launch; a screen restored after
     * the process was killed finds it null and closes.
     */
    private static PoiItem poiItem;
    private static Listener listener;
    /**
     * Each launch overwrites both statics, so only the latest caller's listener is kept.
     */
    public static void startActivity(final BaseActivity context, PoiItem poi, Listener listener) {
        poiItem = poi;
        MapCustomActivity.listener = listener;
        Intent intent = new Intent(context, MapCustomActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (poiItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.common_map_custom);

        getView(R.id.province, TextView.class).setText(poiItem.getProvinceName());
        getView(R.id.city, TextView.class).setText(poiItem.getCityName());
        getView(R.id.area, TextView.class).setText(poiItem.getAdName());
    }

    /**
     * The form is read only after the keyboard is hidden; when getFormData returns null, the
     * screen stays open and nothing is returned.
     */
    public void submit(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject formData = getView(R.id.form, JFormView.class).getFormData();
                if(formData != null) {
                    formData.put("province", poiItem.getProvinceName());
                    formData.put("city", poiItem.getCityName());
                    formData.put("area", poiItem.getAdName());
                    // Teardown runs later, so the listener cleared in onDestroy is still set for
                    // the next line.
                    finish();
                    listener.onPlaceSelected(formData);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept through a recreation and cleared only when the screen closes, so a later launch
        // starts from fresh values.
        if (isFinishing()) {
            poiItem = null;
            listener = null;
        }
    }

    public interface Listener {
        void onPlaceSelected(JSONObject placeInfo);
    }
}
