/*
 * Lets the user pick a nearby place on a map once location permission is granted. Each location
 * update redraws the single marker and starts a fresh nearby search, whose answer fills the list
 * with the first row preselected; tapping a row moves the marker to that place. ok() hands the
 * selected PoiItem to a listener held in a static field, along with a map screenshot when one was
 * requested. That field lives from startActivity until the activity's final onDestroy. The
 * overrides at the end pass the activity lifecycle on to the MapView, which needs it.
 */
package com.obratra.app.comp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.juicer.view.JListView;

public class LocationActivity extends BaseActivity {
    /**
     * Static because the callback cannot travel through the Intent. It is set only when permission
     * succeeds and cleared when the activity finishes, and a later startActivity call overwrites
     * it.
     */
    private static Listener listener;
    private static final String tag = LocationActivity.class.getSimpleName();
    private MapView mMapView;
    private AMap amap;
    private JListView list;
    /**
     * When searchPoi is non-null, it is placed at the top of the next result list as the selected
     * row and then set to null, so it appears only once.
     */
    private PoiItem currPoi, searchPoi;
    /**
     * Replaced on every location update, because amap.clear() removes the previous marker. The row
     * click handler moves it.
     */
    private Marker marker;
    private boolean mapScreenShot;
    /** The newest nearby search; answers to older ones are dropped. */
    private PoiSearch.Query placeQuery;

    public static void startActivity(CommonBaseActivity context, String title, boolean mapScreenShot, Listener listener) {
        PermissionUtil.requestLocation(context, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                // The listener is stored only after permission is granted. On failure a toast is
                // shown and any earlier listener stays in place.
                LocationActivity.listener = listener;
                Intent intent = new Intent(context, LocationActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("mapScreenShot", mapScreenShot);
                context.startActivity(intent);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(context, "地图需要定位权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_location);
        mapScreenShot = getIntent().getBooleanExtra("mapScreenShot", false);
        getView(R.id.title, TextView.class).setText(getIntent().getStringExtra("title"));
        list = getView(R.id.list, JListView.class);
        // Keeps a single selection: every row's "selected" flag is cleared before the tapped row's
        // flag is set, and then the adapter redraws.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                for (JListView.ListItem listItem : list.getAdapter().getData()) {
                    listItem.viewData.put("selected", false);
                }
                JListView.ListItem listItem = (JListView.ListItem) list.getAdapter().getItem(position);
                listItem.viewData.put("selected", true);
                list.getAdapter().notifyDataSetChanged();

                PoiItem poi = (PoiItem) listItem.viewData.get("poi");
                LatLng latlng = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                // Moves the marker created by the most recent location update.
                marker.setPosition(latlng);
            }
        });
        mMapView = getView(R.id.map, MapView.class);
        mMapView.onCreate(savedInstanceState);
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(1);
        locationStyle.showMyLocation(true);

        amap = mMapView.getMap();
        amap.getUiSettings().setMyLocationButtonEnabled(false);
        amap.getUiSettings().setCompassEnabled(true);
        amap.getUiSettings().setZoomControlsEnabled(false);
        // With zoom controls and gestures off, the map stays at level 17, set by moveCamera at the
        // end of onCreate.
        amap.getUiSettings().setZoomGesturesEnabled(false);
        amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                // Clearing removes every overlay, including the old marker, so exactly one marker
                // exists after each update.
                amap.clear();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.draggable(false);
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location));
                marker = amap.addMarker(markerOptions);

                // Each update empties the list and starts a new search, so a row picked before an
                // update is lost.
                showPlaceList(latLng);
            }
        });
        amap.setMyLocationStyle(locationStyle);
        amap.setMyLocationEnabled(true);
        amap.moveCamera(CameraUpdateFactory.zoomTo(17));
    }

    public void ok(View v) {
        // The first row whose "selected" flag is true is returned. If no row is selected, the loop
        // ends and a toast is shown instead.
        for (JListView.ListItem listItem : list.getAdapter().getData()) {
            if (listItem.viewData.getBooleanValue("selected")) {
                final PoiItem poi = (PoiItem) listItem.viewData.get("poi");

                if (mapScreenShot) {
                    amap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {
                            // finish() only schedules teardown, so onDestroy, which clears the
                            // listener, runs after the call below.
                            finish();
                            listener.onPlaceSelected(poi, bitmap);
                        }
                    });
                } else {
                    finish();
                    listener.onPlaceSelected(poi, null);
                }
                return;
            }
        }
        Toast.makeText(this, "请选择地点", Toast.LENGTH_SHORT).show();
    }

    private void showPlaceList(LatLng locationPoint) {
        // Empties the list before the new search, so rows from an earlier location do not mix with
        // the new ones.
        list.getAdapter().clear(true);
        // Pipe-separated category codes passed as the search type; only places in these categories
        // are returned.
        String QueryCategory = "010101|010102|050301|050302|050303|050304|050501|060100|060101|060401|060402|060411|061001|061100|061101|061102|061103|061104|061201|061202|061210|070200|070201|070400|070601|070603|070604|070605|070606|070800|080100|080101|080102|080103|080104|080105|080106|080107|080108|080110|080111|080118|080201|080300|080301|080302|080303|080304|080401|080402|080500|080501|080502|080503|080504|090100|090101|090102|090200|090201|090202|090203|090204|090205|090206|090207|090208|090209|090210|090211|090300|100101|100102|100103|100104|110100|110101|110102|110103|110200|110201|110202|110203|110204|110205|110206|110207|110208|110209|120100|120200|120201|120202|120203|120300|120301|120302|120303|120304|130100|130101|130102|130103|130104|130105|130106|130107|130200|130201|130202|130300|130400|130401|130402|130403|130404|130405|130406|130407|130408|130409|130500|130501|130502|130503|130504|130505|130506|130600|130601|130602|130603|130604|130605|130606|130700|130701|130702|130703|140100|140101|140102|140200|140300|140400|140500|140600|140700|140800|141101|141102|141200|141201|141202|141203|141204|141205|141206|141207|141300|141400|141500|150000|160000|170000|200000|990000";
        PoiSearch.Query query = new PoiSearch.Query("", QueryCategory, "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        // Only page 1 is requested, so at most 100 places are listed.
        query.setPageSize(100);
        query.setPageNum(1);// 设置查第一页
        placeQuery = query;

        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int code) {
                if (code == 1000) {
                    if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                        // Results are ignored unless they belong to the newest query. This keeps
                        // an older search from filling the list after a newer one has started.
                        if (query == placeQuery) {// 是否是同一条
                            // A pending searchPoi row takes the selection. Because the list is
                            // then non-empty, none of the result rows below is preselected.
                            if (searchPoi != null) {
                                JSONObject itemData = new JSONObject();
                                itemData.put("title", searchPoi.getTitle());
                                itemData.put("address", searchPoi.getProvinceName() + searchPoi.getCityName() + searchPoi.getAdName() + searchPoi.getSnippet());
                                itemData.put("poi", searchPoi);
                                itemData.put("selected", true);
                                list.getAdapter().addItem(list.parse(itemData, R.layout.common_map_item), false);
                                searchPoi = null;
                            }

                            for (PoiItem item : poiResult.getPois()) {
                                JSONObject itemData = new JSONObject();
                                itemData.put("title", item.getTitle());
                                itemData.put("address", item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet());
                                itemData.put("poi", item);
                                // True only for the first row added. For example, with three
                                // results and no searchPoi row, the rows get true, false, false.
                                itemData.put("selected", list.getAdapter().isEmpty());
                                list.getAdapter().addItem(list.parse(itemData, R.layout.common_map_item), false);
                            }
                            // The adapter is notified once, after all rows have been added.
                            list.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    // Any code other than 1000 is only logged, and the list stays as showPlaceList
                    // left it, empty.
                    Log.d(tag, "搜索错误code = " + code);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });
        // Limits results to a circle of radius 500 around the reported location.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(locationPoint.latitude, locationPoint.longitude), 500, true));
        poiSearch.searchPOIAsyn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Only a real finish clears the static listener. A destroy caused by a configuration
        // change keeps it for the recreated activity.
        if (isFinishing()) {
            listener = null;
        }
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
        // Lets the map store its own state in the same bundle that onCreate later passes to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Called once by a successful ok(), after finish(). screenShot is null unless mapScreenShot
     * was requested.
     */
    public interface Listener {
        void onPlaceSelected(PoiItem poi, Bitmap screenShot);
    }
}
