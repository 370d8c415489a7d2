/*
 * Keyword search for places, opened from the map screen. Each search replaces the list with up to
 * 30 matches in the city of the centre POI passed in, and tapping a row closes the screen and
 * reports that row's POI through the static listener. Location permission is requested first, and
 * the statics are set only when it is granted. A request number, kept in searchQuery, lets only
 * the newest search fill the list.
 */
package com.obratra.app.comp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JListView;

public class MapSearchActivity extends BaseActivity {
    private static final String tag = "MapSearchActivity";
    /**
     * Rows hold "title", "address" and the PoiItem under "poi"; unlike the map list there is no
     * selection flag, because a tap returns at once.
     */
    private JListView list;
    /** The newest search; answers to older ones are dropped. */
    private PoiSearch.Query searchQuery;

    private static Listener listener;
    /**
     * May be null when the map screen has not found its current POI yet; search then uses 北京 as
     * the city.
     */
    private static PoiItem centerPoi;
    /**
     * Location permission is asked first; on denial only a toast is shown, and the statics keep
     * whatever they held before.
     */
    public static void startActivity(final BaseActivity context, PoiItem centerPoi, Listener listener) {
        PermissionUtil.requestLocation(context, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                MapSearchActivity.listener = listener;
                MapSearchActivity.centerPoi = centerPoi;
                Intent intent = new Intent(context, MapSearchActivity.class);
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
        setContentView(R.layout.common_map_search);

        list = getView(R.id.list, JListView.class);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen is closed before reporting; the listener check covers a screen whose
                // statics were cleared.
                JListView.ListItem item = (JListView.ListItem) list.getAdapter().getItem(position);
                finish();
                if(listener != null) {
                    listener.onResult((PoiItem)item.viewData.get("poi"));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void search(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                String keywords = getView(R.id.search, TextView.class).getText().toString().trim();
                if(!keywords.isEmpty()) {
                    Log.d(tag, "搜索关键词:"+keywords);
                    // The old rows go before the request is sent, so a failed search leaves the
                    // list empty.
                    list.getAdapter().clear(true);
                    String city = centerPoi != null ? centerPoi.getCityName() : "北京";
                    // The keywords go with no category and are limited to the chosen city; only
                    // the first page of 30 is fetched.
                    final PoiSearch.Query query = new PoiSearch.Query(keywords, "", city);
                    query.setPageSize(30);
                    query.setPageNum(1);
                    // Set before sending, so an older search that answers after a newer one fails
                    // the identity check below.
                    searchQuery = query;
                    PoiSearch poiSearch = new PoiSearch(MapSearchActivity.this, query);
                    poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiSearched(PoiResult result, int code) {
                            if (code == 1000) {
                                if (result != null && result.getQuery() != null) {
                                    // Responses to an older query are ignored, so an older
                                    // search cannot fill the list.
                                    if (query == searchQuery) {
                                        for (PoiItem poi : result.getPois()) {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("title", poi.getTitle());
                                            // The address is the province, city, area and snippet
                                            // joined with no separator.
                                            jsonObject.put("address", poi.getProvinceName()+poi.getCityName()+poi.getAdName()+poi.getSnippet());
                                            jsonObject.put("poi", poi);
                                            list.getAdapter().addItem(list.parse(jsonObject, R.layout.common_map_item), false);
                                        }
                                        // The adapter is notified once, after every result row is
                                        // added.
                                        list.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            } else {
                                // Only code 1000 is treated as results; other codes are logged and
                                // the list stays empty.
                                Log.d(tag, "搜索错误code = " + code);
                            }
                        }

                        @Override
                        public void onPoiItemSearched(PoiItem poi, int code) {
                        }
                    });
                    poiSearch.searchPOIAsyn();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when the screen is really closing, so a recreated instance still reports to
        // the same caller.
        if (isFinishing()) {
            listener = null;
            centerPoi = null;
        }
    }

    public interface Listener {
        void onResult(PoiItem poi);
    }
}
