/*
 * Shows a list of locations as markers on a 2D AMap map and lets the user open one of them in an
 * external map app. The list reaches the activity through a static field that startActivity sets
 * just before launching, not through the Intent. onCreate reads it, openNativeMap reads it again
 * on tap, and onDestroy clears it once the activity is really finishing. Each lifecycle callback
 * is also forwarded to the MapView, which keeps the map in step with the activity.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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
import com.valretro.common.util.DialogUtil;

import java.util.List;

public class MapViewActivity extends BaseActivity {

    private static final String tag = "MapViewActivity";

    /**
     * Shared by startActivity and every instance, so only one list exists at a time; a later
     * startActivity call replaces it for any screen still open.
     */
    private static List<Location> locations;
    private MapView mMapView;
    private AMap amap;

    /**
     * Callers should pass a non-empty list, because openNativeMap reads index 0 when there are not
     * several entries.
     */
    public static void startActivity(Context context, List<Location> list){
        locations = list;
        context.startActivity(new Intent(context, MapViewActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.common_map_view);

        mMapView = findViewById(R.id.map);
        mMapView.onCreate(bundle);// 此方法必须重写
        // Restored after the process was killed, the list is gone, so the screen closes.
        if (locations == null) {
            finish();
            return;
        }

        // Reached only when the list is present, so the map and its markers are built only on a
        // real launch.
        amap = mMapView.getMap();

        amap.getUiSettings().setCompassEnabled(true);

        for (Location location : locations) {
            MarkerOptions markerOptions = new MarkerOptions();// 在地图上添加marker
            markerOptions.position(new LatLng(location.lat, location.longt));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location));
            markerOptions.title(location.title);
            markerOptions.snippet(location.lat + ", " + location.longt);
            markerOptions.draggable(false);
            Marker marker = amap.addMarker(markerOptions);
            marker.showInfoWindow();
            // The camera moves to each marker in turn, so after the loop it is centred on the last
            // location in the list.
            amap.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
        }

        // Zoom 14 for one location and 10 for several; for three locations the map ends at level
        // 10, centred on the third.
        amap.moveCamera(CameraUpdateFactory.zoomTo(locations.size() == 1 ? 14 : 10));
    }

    /** 打开原生地图 */
    public void openNativeMap(View v){
        // With several locations a dialog lists their titles. The titles are built in list order,
        // so the selected position indexes straight back into locations.
        if(locations.size() > 1){
            String[] titles = new String[locations.size()];
            int i = 0;
            for(Location location : locations){
                titles[i++] = location.title;
            }

            DialogUtil.list(this, "选择地图", titles, new DialogUtil.OnListSelectListener() {
                @Override
                public void onSelect(int position, String text) {
                    Location location = locations.get(position);
                    Util.openNativeMap(MapViewActivity.this, location.title, location.lat, location.longt);
                }
            });
        }else{
            Location location = locations.get(0);
            Util.openNativeMap(this, location.title, location.lat, location.longt);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Clears the list only on a real finish, so a recreation after a configuration change
        // still finds it.
        if (isFinishing()) {
            locations = null;
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    public static class Location{
        public String title;
        public double lat;
        public double longt;

        public Location(String title, double lat, double longt) {
            this.title = title;
            this.lat = lat;
            this.longt = longt;
        }
    }
}
