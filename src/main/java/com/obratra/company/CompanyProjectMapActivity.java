/*
 * Shows a list of projects as markers on an AMap 2D map and lets the user open a project, or hand
 * a project's location to an external map app. The list arrives through the static projects field,
 * which startActivity sets before launching, so that call must come first. onCreate places one
 * marker per item and attaches the item's JSON to it; the marker click listener reads that JSON
 * back to find the projectId. openNativeMap reads the same list, and the lifecycle overrides
 * forward each event to the MapView.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.Util;
import com.obratra.project.ProjectInfoActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.view.JListView;

import java.util.List;

public class CompanyProjectMapActivity extends BaseActivity {

    /**
     * Set by startActivity and read later by onCreate and openNativeMap; it lives in a static
     * field rather than the Intent, so it lasts only as long as the process and the most recent
     * call's list wins.
     */
    private static List<JListView.ListItem> projects;

    private static final String tag = "CompanyProjectMapActivity";

    private MapView mMapView; // 地图
    private AMap amap;

    public static void startActivity(Context context, List<JListView.ListItem> projects) {
        CompanyProjectMapActivity.projects = projects;
        Intent intent = new Intent(context, CompanyProjectMapActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_map_view);

        mMapView = (MapView) findViewById(R.id.map);
        // The MapView needs onCreate with the saved state before getMap is called; the remaining
        // lifecycle calls are forwarded by the overrides at the end of the class.
        mMapView.onCreate(savedInstanceState);
        // Restored after the process was killed, the list is gone, so the screen closes.
        if (projects == null) {
            finish();
            return;
        }

        amap = mMapView.getMap();

        amap.getUiSettings().setCompassEnabled(true);

        amap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A project opens only when the tapped marker's info window is already showing;
                // returning false leaves the map's default marker-click handling in place.
                if (marker.isInfoWindowShown()) {
                    // The object is the viewData attached with setObject in the marker loop below,
                    // which is why the cast to JSONObject holds.
                    JSONObject jo = (JSONObject) marker.getObject();
                    ProjectInfoActivity.startActivity(CompanyProjectMapActivity.this, jo.getLongValue("projectId"));
                }
                return false;
            }
        });

        // 设置标记
        for (JListView.ListItem li : projects) {
            MarkerOptions options = new MarkerOptions();
            // fastjson's getDoubleValue returns 0 for a missing key, so a project without
            // coordinates is placed at latitude 0, longitude 0.
            options.position(new LatLng(li.viewData.getDoubleValue("latitude"), li.viewData.getDoubleValue("longitude")));
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location));
            options.title(li.viewData.getString("name"));
            options.snippet(li.viewData.getString("location"));
            options.draggable(false);
            Marker marker = amap.addMarker(options);
            marker.showInfoWindow();
            marker.setObject(li.viewData);
            // The camera re-centres on each marker in turn, so it ends on the last project in the
            // list.
            amap.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
        }

        // 合适的缩放
        amap.moveCamera(CameraUpdateFactory.zoomTo(projects.size() == 1 ? 14F : 10F));
    }

    /**
     * Expects at least one project; with several it asks which one to use, and with exactly one it
     * opens that project directly.
     */
    public void openNativeMap(View view) {
        if (projects.size() > 1) {
            // Names are filled in list order, so the picker's which index points straight back
            // into projects.
            String[] items = new String[projects.size()];
            int i = 0;
            for (JListView.ListItem li : projects)
                items[i++] = li.viewData.getString("name");

            DialogUtil.list(this, "选择本地地图", items, new DialogUtil.OnListSelectListener() {
                @Override
                public void onSelect(int which, String value) {
                    JListView.ListItem li = projects.get(which);
                    Util.openNativeMap(CompanyProjectMapActivity.this, li.viewData.getString("location"),
                            li.viewData.getDoubleValue("latitude"), li.viewData.getDoubleValue("longitude"));
                }
            });
        } else {
            JListView.ListItem li = projects.get(0);
            Util.openNativeMap(this, li.viewData.getString("location"),
                    li.viewData.getDoubleValue("latitude"), li.viewData.getDoubleValue("longitude"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the map's own state is saved here; the projects list is not, which is why onCreate
        // finishes when the list is gone.
        mMapView.onSaveInstanceState(outState);
    }
}
