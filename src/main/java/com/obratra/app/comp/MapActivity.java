/*
 * Lets the user pick a place on an AMap map. The camera centre carries a single marker, and each
 * finished camera move starts two asynchronous POI searches around it: a 1 km lookup that sets
 * currPoi and the city label, and a 500 m search that rebuilds the selectable list. The search,
 * manual-address and city screens feed back into the map by moving the camera or building a
 * PoiItem. The located flag holds all of this back until a start point exists. The chosen place
 * goes back through the static listener, sometimes with a map screenshot.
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
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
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
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.juicer.view.JListView;

import java.util.Iterator;

public class MapActivity extends BaseActivity {
    private static final String tag = "MapActivity";
    private MapView mMapView;
    private AMap amap;
    /**
     * Each row's viewData holds "title", "address", the PoiItem under "poi" and a "selected" flag;
     * ok() reads back the first selected row.
     */
    private JListView list;
    /**
     * Created lazily by the first camera change after located turns true; afterwards only moved,
     * never re-added.
     */
    private Marker marker;
    /**
     * Written from the my-location callback and a picked city, and read in camera callbacks; while false, the marker,
     * list and current POI are never updated.
     */
    private volatile boolean located = false;
    /**
     * First hit of the latest 1 km lookup, null until one answers with results; inputAddress
     * refuses to run without it, and search passes it on so the search screen can pick a city.
     */
    private PoiItem currPoi;
    /**
     * Set by a search-screen result and consumed by the next list build, which puts it on top,
     * selected, and then clears it.
     */
    private PoiItem searchPoi;
    /**
     * Read from the launch intent; when true, ok() captures the map as a bitmap before returning.
     */
    private boolean mapScreenShot;
    /** The newest nearby search; answers to older ones are dropped. */
    private PoiSearch.Query placeQuery;

    /**
     * Static because an Intent cannot carry a callback; it is set on permission success and
     * cleared when this screen finishes.
     */
    private static Listener listener;
    /**
     * Location permission is asked first; only when it is granted does the listener get stored and
     * the screen start with lat, longt and mapScreenShot extras, otherwise a toast is shown and
     * nothing opens.
     */
    public static void startActivity(final BaseActivity context, final double lat, final double longt, final boolean mapScreenShot, Listener listener) {
        PermissionUtil.requestLocation(context, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                MapActivity.listener = listener;
                Intent intent = new Intent(context, MapActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("longt", longt);
                intent.putExtra("mapScreenShot", mapScreenShot);
                context.startActivity(intent);
            }
            @Override
            public void onPermissionFail() {
                Toast.makeText(context, "地图需要定位权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_map);
        mapScreenShot = getIntent().getBooleanExtra("mapScreenShot", false);
        list = getView(R.id.list, JListView.class);
        // Clearing every row's flag before setting the clicked one keeps exactly one row selected;
        // only the marker moves, not the camera, so no new search starts and the list stays as it
        // is.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for(JListView.ListItem item : list.getAdapter().getData()) {
                    item.viewData.put("selected", false);
                }
                JListView.ListItem item = (JListView.ListItem) list.getAdapter().getItem(position);
                item.viewData.put("selected", true);
                list.getAdapter().notifyDataSetChanged();
                PoiItem poi = (PoiItem)item.viewData.get("poi");
                LatLng lng = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                marker.setPosition(lng);
            }
        });

        mMapView = getView(R.id.map, MapView.class);
        // The map view needs the activity lifecycle forwarded from here on; onResume, onPause,
        // onSaveInstanceState and onDestroy below pass on the rest.
        mMapView.onCreate(savedInstanceState);

        // 小蓝点
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(1);
        locationStyle.showMyLocation(true);
        amap = mMapView.getMap();
        amap.getUiSettings().setMyLocationButtonEnabled(true);
        amap.getUiSettings().setCompassEnabled(true);
        amap.getUiSettings().setZoomControlsEnabled(false);
        // onCameraChange runs on every step of a move and keeps the marker at the camera centre;
        // onCameraChangeFinish runs once the camera rests, so a drag costs one pair of searches,
        // not one per step.
        amap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if(located) {
                    if (marker == null) {
                        // Clearing the map right before the first marker is added leaves that
                        // marker as the only one drawn by this code.
                        amap.clear();
                        MarkerOptions options = new MarkerOptions();
                        options.draggable(false);
                        options.position(cameraPosition.target);
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location));
                        marker = amap.addMarker(options);
                    } else {
                        marker.setPosition(cameraPosition.target);
                    }
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                if(located) {
                    // Both searches start from the same resting target: getCurrPoi updates currPoi
                    // and the city label, while showPlaceList empties and refills the list.
                    getCurrPoi(cameraPosition.target);
                    showPlaceList(cameraPosition.target);
                }
            }
        });
        // A fix only marks the screen located and looks up currPoi; the marker and list follow
        // from the next camera move, since the camera callbacks do nothing until located is true.
        amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                located = true;
                getCurrPoi(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        });
        amap.setMyLocationStyle(locationStyle);
        // Missing extras read as 0, and a 0 in either coordinate counts as no start point; for
        // example lat 31.2 with longt 0 falls through to the my-location branch.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double longt = getIntent().getDoubleExtra("longt", 0);
        if(!(lat == 0 || longt == 0)) {
            located = true;
            // located is set before the move so that the camera callbacks for this move may place
            // the marker and search.
            amap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, longt)));
        }
        else {
            located = false;
            amap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        }
        // Applied in both branches after any centre move, so the starting zoom is always 15.
        amap.moveCamera(CameraUpdateFactory.zoomTo(15));
    }

    /**
     * currPoi supplies the province, city and area shown on the custom screen; without one, only a
     * toast appears.
     */
    public void inputAddress(View view) {
        if(currPoi != null) {
            MapCustomActivity.startActivity(this, currPoi, new MapCustomActivity.Listener() {
                @Override
                public void onPlaceSelected(JSONObject formData) {
                    // The point comes from the marker rather than currPoi, so the typed address
                    // (used as the title, with an empty id and snippet) sits where the user left
                    // the marker.
                    PoiItem item = new PoiItem("", new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude), formData.getString("address"), "");
                    item.setProvinceName(formData.getString("province"));
                    item.setCityName(formData.getString("city"));
                    item.setAdName(formData.getString("area"));
                    // finish() lets teardown run later, so the static listener, cleared in
                    // onDestroy, is still set for the call that follows.
                    finish();
                    listener.onPlaceSelected(item, null);
                }
            });
        }
        else {
            Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * currPoi may still be null here; the search screen then falls back to its own default city.
     */
    public void search(View view) {
        MapSearchActivity.startActivity(this, currPoi, new MapSearchActivity.Listener() {
            @Override
            public void onResult(PoiItem item) {
                searchPoi = item;
                // The camera moves to the result at zoom 15 with no tilt or bearing; when that
                // move finishes, showPlaceList puts searchPoi first in the new list.
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()), 15, 0, 0));
                amap.moveCamera(cu);
            }
        });
    }

    public void selectCity(View view) {
        SelectCityActivity.startActivity(this, new SelectCityActivity.Listener() {
            @Override
            public void onSelected(String city) {
                getView(R.id.city, TextView.class).setText(city);
                // The keyword is the city name plus "市" ("杭州" becomes "杭州市"), limited to the
                // government and social organisation category, and only one result is fetched,
                // just enough to centre the camera.
                final PoiSearch.Query query = new PoiSearch.Query(city+"市", "政府机构及社会团体", "");
                query.setPageSize(1);
                query.setPageNum(1);
                PoiSearch poiSearch = new PoiSearch(MapActivity.this, query);
                poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult result, int code) {
                        if (code == 1000) {
                            if (result != null && result.getQuery() != null) {
                                // Compares the answer with the query this listener was built for;
                                // an answer to any other query is ignored.
                                if (result.getQuery().equals(query)) {
                                    for (PoiItem poi : result.getPois()) {
                                        LatLng target = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                                        // With no marker yet (a city picked before a location is
                                        // known), the camera callbacks make it once located is set.
                                        if (marker != null) {
                                            marker.setPosition(target);
                                        }
                                        // Setting located before the move lets a city picked
                                        // before any location fix still drive the marker and the
                                        // searches.
                                        located = true;
                                        amap.moveCamera(CameraUpdateFactory.changeLatLng(target));
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Only code 1000 is handled as results; every other code is logged and
                            // changes nothing.
                            Log.d(tag, "搜索错误code = " + code);
                        }
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem poi, int code) {
                    }
                });
                poiSearch.searchPOIAsyn();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void ok(View view) {
        // Returns on the first selected row; a toast appears only when no row is selected, for
        // example while the list is still empty during a search.
        for(JListView.ListItem item : list.getAdapter().getData()) {
            if(item.viewData.getBooleanValue("selected")) {
                final PoiItem pos = (PoiItem)item.viewData.get("poi");
                if(mapScreenShot) {
                    // With a screenshot requested, closing and the callback wait until the bitmap
                    // arrives.
                    amap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                        @Override
                        public void onMapScreenShot(Bitmap bitmap) {
                            finish();
                            listener.onPlaceSelected(pos, bitmap);
                        }
                    });
                }
                else {
                    finish();
                    listener.onPlaceSelected(pos, null);
                }
                return;
            }
        }
        Toast.makeText(this, "请选择地点", Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    private void showPlaceList(final LatLng target) {
        // Cleared before the request goes out, so the list is empty until the answer arrives, and
        // stays empty if the search fails.
        list.getAdapter().clear(true);
        final PoiSearch.Query query = new PoiSearch.Query("", "010101|010102|050301|050302|050303|050304|050501|060100|060101|060401|060402|060411|061001|061100|061101|061102|061103|061104|061201|061202|061210|070200|070201|070400|070601|070603|070604|070605|070606|070800|080100|080101|080102|080103|080104|080105|080106|080107|080108|080110|080111|080118|080201|080300|080301|080302|080303|080304|080401|080402|080500|080501|080502|080503|080504|090100|090101|090102|090200|090201|090202|090203|090204|090205|090206|090207|090208|090209|090210|090211|090300|100101|100102|100103|100104|110100|110101|110102|110103|110200|110201|110202|110203|110204|110205|110206|110207|110208|110209|120100|120200|120201|120202|120203|120300|120301|120302|120303|120304|130100|130101|130102|130103|130104|130105|130106|130107|130200|130201|130202|130300|130400|130401|130402|130403|130404|130405|130406|130407|130408|130409|130500|130501|130502|130503|130504|130505|130506|130600|130601|130602|130603|130604|130605|130606|130700|130701|130702|130703|140100|140101|140102|140200|140300|140400|140500|140600|140700|140800|141101|141102|141200|141201|141202|141203|141204|141205|141206|141207|141300|141400|141500|150000|160000|170000|200000|990000", "");
        query.setPageSize(100);
        query.setPageNum(1);
        // Recorded before the request is sent, so an older search that answers later fails the
        // identity check below.
        placeQuery = query;
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int code) {
                if (code == 1000) {
                    if (result != null && result.getQuery() != null) {
                        // Drops responses whose query is not the newest one.
                        if (query == placeQuery) {
                            // A pending search result goes in first, already selected, and is then
                            // cleared, so it appears only in the first list built after the
                            // search.
                            if(searchPoi != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("title", searchPoi.getTitle());
                                // The parts are joined with no separator, for example province,
                                // city, area and snippet run together into one string.
                                jsonObject.put("address", searchPoi.getProvinceName()+searchPoi.getCityName()+searchPoi.getAdName()+searchPoi.getSnippet());
                                jsonObject.put("poi", searchPoi);
                                jsonObject.put("selected", true);
                                list.getAdapter().addItem(list.parse(jsonObject, R.layout.common_map_item), false);
                                searchPoi = null;
                            }
                            for (PoiItem poi : result.getPois()) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("title", poi.getTitle());
                                jsonObject.put("address", poi.getProvinceName()+poi.getCityName()+poi.getAdName()+poi.getSnippet());
                                jsonObject.put("poi", poi);
                                // Only the row added while the adapter is empty gets selected: the
                                // first result, or none of them when a search result was put on
                                // top.
                                jsonObject.put("selected", list.getAdapter().isEmpty());
                                list.getAdapter().addItem(list.parse(jsonObject, R.layout.common_map_item), false);
                            }
                            // The adapter is notified once, after every row is added.
                            list.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    Log.d(tag, "搜索错误code = " + code);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poi, int code) {
            }
        });
        LatLonPoint centerPoint = new LatLonPoint(target.latitude, target.longitude);
        // Limits the search to a 500 m radius around the camera target.
        poiSearch.setBound(new PoiSearch.SearchBound(centerPoint, 500, true));
        poiSearch.searchPOIAsyn();
    }

    /**
     * Looks up to 5 POIs of broad categories within 1 km of the target; the first hit becomes
     * currPoi and fills the city label, and an empty answer leaves both as they were.
     */
    private void getCurrPoi(LatLng target) {
        final PoiSearch.Query query = new PoiSearch.Query("", "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", "");
        query.setPageSize(5);
        query.setPageNum(1);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int code) {
                if (code == 1000) {
                    if (result != null && result.getQuery() != null) {
                        // There is no newest-query check here, so when lookups overlap, the last
                        // answer to arrive sets currPoi.
                        if (result.getQuery().equals(query)) {
                            for (PoiItem poi : result.getPois()) {
                                currPoi = poi;
                                getView(R.id.city, TextView.class).setText(poi.getCityName());
                                break;
                            }
                        }
                    }
                } else {
                    Log.d(tag, "搜索错误code = " + code);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poi, int code) {
            }
        });
        LatLonPoint centerPoint = new LatLonPoint(target.latitude, target.longitude);
        poiSearch.setBound(new PoiSearch.SearchBound(centerPoint, 1000, true));
        poiSearch.searchPOIAsyn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Cleared only when the screen is really closing; a destroy for recreation keeps the
        // listener for the new instance.
        if (isFinishing()) {
            listener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * mapImage is null except when ok() runs with mapScreenShot set; inputAddress always passes
     * null.
     */
    public interface Listener {
        void onPlaceSelected(PoiItem poi, Bitmap mapImage);
    }
}
