// Stand-in for the AMap search SDK's PoiSearch (com.amap.api:search 7.9.0 sends its queries to the
// map service's own hosts, which no setting points elsewhere): it searches the small place list it
// ships, by keyword, category, city and distance, and answers on the main thread with the SDK's
// success code 1000. The SDK's other classes (PoiItem, LatLonPoint) are the served ones.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class PoiSearch {
    /** The places: title, snippet (street), province, city, district, type, type code, latitude, longitude. */
    private static final String[][] Places = {
            {"杭州市人民政府", "解放东路18号", "浙江省", "杭州市", "上城区", "政府机构及社会团体", "130101", "30.2460", "120.2100"},
            {"杭州东站", "天城路1号", "浙江省", "杭州市", "上城区", "交通设施服务", "150200", "30.2906", "120.2126"},
            {"华星时代广场", "文三路478号", "浙江省", "杭州市", "西湖区", "商务住宅", "120201", "30.2770", "120.1250"},
            {"文三路电子市场", "文三路259号", "浙江省", "杭州市", "西湖区", "购物服务", "060100", "30.2773", "120.1290"},
            {"西溪湿地", "天目山路518号", "浙江省", "杭州市", "西湖区", "风景名胜", "110202", "30.2700", "120.0600"},
            {"上海市人民政府", "人民大道200号", "上海市", "上海市", "黄浦区", "政府机构及社会团体", "130101", "31.2304", "121.4737"},
            {"人民广场", "人民大道120号", "上海市", "上海市", "黄浦区", "风景名胜", "110101", "31.2323", "121.4756"},
            {"北京市人民政府", "正义路2号", "北京市", "北京市", "东城区", "政府机构及社会团体", "130101", "39.9042", "116.4074"},
    };

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem poi, int code);
    }

    /**
     * The context argument is ignored in this stub, unlike the SDK's PoiSearch, which needs it to
     * send its request.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Results come only from the Places table filtered in memory, with no request as the SDK
     * sends; the listener still runs later on the main thread, and onPoiItemSearched is never
     * called.
     */
    public void searchPOIAsyn() {
        final ArrayList<PoiItem> pois = new ArrayList<>();
        for (String[] p : Places) {
            LatLonPoint point = new LatLonPoint(Double.parseDouble(p[7]), Double.parseDouble(p[8]));
            int distance = bound == null ? 0 : (int) distance(bound.center, point);
            if (matches(query.query, p[0] + p[1] + p[3] + p[4]) && (query.category.isEmpty() || ("|" + query.category + "|")
                    .contains("|" + p[5] + "|") || ("|" + query.category + "|").contains("|" + p[6] + "|"))
                    && p[3].startsWith(query.city) && (bound == null || distance <= bound.radius)) {
                PoiItem poi = new PoiItem(p[6] + pois.size(), point, p[0], p[1]);
                poi.setProvinceName(p[2]);
                poi.setCityName(p[3]);
                poi.setAdName(p[4]);
                poi.setTypeDes(p[5]);
                poi.setTypeCode(p[6]);
                poi.setDistance(distance);
                pois.add(poi);
            }
        }
        if (bound != null && bound.distanceSort) {
            pois.sort(Comparator.comparingInt(PoiItem::getDistance));
        }
        int from = Math.min(pois.size(), (query.pageNum - 1) * query.pageSize);
        final ArrayList<PoiItem> page = new ArrayList<>(pois.subList(from, Math.min(pois.size(), from + query.pageSize)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(query, page), AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    private static boolean matches(String keywords, String text) {
        for (String word : keywords.trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Metres between two points on the earth's surface. */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** Keywords, categories (type names or codes joined by |) and city; empty ones don't narrow. */
        public Query(String query, String category, String city) {
            this.query = query == null ? "" : query;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        /** Queries that ask the same are equal, as the SDK's are. */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) return false;
            Query q = (Query) o;
            return query.equals(q.query) && category.equals(q.category) && city.equals(q.city) && pageSize == q.pageSize && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, category, city, pageSize, pageNum);
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radius = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }
    }
}
