/*
 * Turns a ListView into a JuicerView whose rows are ListItem records (JSON data plus a layout),
 * drawn by JListViewAdapter. The constructor reads jtypeCount and jautoSetAdapter from XML and may
 * build the adapter. It also installs scroll and click listeners that pass events on to the
 * caller's OnListScrollListener and OnListClickListener. parse wraps each JSON object in a
 * ListItem and numbers each distinct layout as a view type in order of first use. With
 * scrollOptimize on, a fling turns off image rendering through the adapter's canRenderImage flag,
 * and the visible rows are drawn again once scrolling stops.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JListView extends ListView implements JuicerView {

    /**
     * Maps a layout resource id to the view type number getViewType gave it; numbers start at 0
     * and grow by one for each new layout.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<>();
    /**
     * Stays null when jautoSetAdapter is false until bindAdapter runs, yet the scroll and click
     * listeners and setOnListClickListener all use it.
     */
    private JListViewAdapter adapter;
    private JuicerViewConfig cfg;

    // 滚动优化：快速滑动时不加载图片，停止滚动后刷新可见项
    private boolean scrollOptimize = false;

    // 是否自动设置Adapter
    private boolean autoSetAdapter = true;

    /**
     * Handed to the adapter as its view type count, so it must be at least the number of distinct
     * layouts passed to parse, since ListView needs every item view type to be below this count.
     */
    private int typeCount = 1;

    public void setScrollOptimize(boolean scrollOptimize) {
        this.scrollOptimize = scrollOptimize;
    }

    /**
     * Read only when an adapter is built, so a new value takes effect through bindAdapter.
     */
    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the config, adapter and listeners are all skipped.
        if (isInEditMode()) return;

        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JListView);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JListView);
        // Only attributes set in XML are visited; absent ones keep the defaults of one type and an
        // automatic adapter.
        for (int i = 0, n = a.getIndexCount(); i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.JListView_jtypeCount) {
                this.typeCount = a.getInt(attr, 1);
            } else if (attr == R.styleable.JListView_jautoSetAdapter) {
                this.autoSetAdapter = a.getBoolean(attr, true);
            }
        }
        a.recycle();
        if (autoSetAdapter) {
            adapter = new JListViewAdapter(context, typeCount, this);
            setAdapter(adapter);
        }

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        // Stopping turns images back on; with scrollOptimize each visible position
                        // is rendered again so rows drawn during a fling get their images.
                        adapter.canRenderImage = true;
                        if (scrollOptimize) {// 优化
                            for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
                                updateView(i);
                            }
                        }
                        // 判断滚动到底部
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            // Bottom is tested first, so when every row fits on screen (first
                            // visible 0 and last visible equal to getCount() - 1, headers and
                            // footers included) only onScrollBottom fires.
                            if (onListScrollListener != null) {
                                onListScrollListener.onScrollBottom();
                            }
                        } else if (getFirstVisiblePosition() == 0) {
                            if (onListScrollListener != null) {
                                onListScrollListener.onScrollTop();
                            }
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 开始滚动
                        // Touch scrolling always allows images, even after a fling turned them
                        // off.
                        adapter.canRenderImage = true;
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:// 正在滚动
                        if (scrollOptimize) {
                            adapter.canRenderImage = false;
                        }
                        break;
                }
                // Forwarded after the handling above, so the listener sees canRenderImage already
                // updated.
                if (onListScrollListener != null)
                    onListScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onListScrollListener != null)
                    onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onListClickListener != null) {
                    // ListView positions count header views, so with one header a tap at position
                    // 3 reads adapter item 2; the listener still gets the unshifted position.
                    ListItem item = adapter.getItem(position - getHeaderViewsCount());
                    onListClickListener.onItemClick(view, item.viewData, position);
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's own long click runs first, then the row callback; returning true
                // consumes the event so no item click follows.
                performLongClick();
                if (onListClickListener != null) {
                    ListItem item = adapter.getItem(position - getHeaderViewsCount());
                    onListClickListener.onItemLongClick(view, item.viewData, position);
                }
                return true;
            }
        });
    }

    @Override
    public JListViewAdapter getAdapter() {
        return adapter;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    /**
     * The list holds no form value: getValue and validate return null, and render, toFormData and
     * holdViewModel do nothing.
     */
    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public void render(JSONObject viewData, boolean canRenderImage) {
        // DO NOTHING
    }

    @Override
    public void toFormData(JSONObject formData) {
        // DO NOTHING
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel vm) {
        // DO NOTHING
    }

    // 绑定Adapter
    public void bindAdapter() {
        // Replaces any current adapter with one built from the current typeCount; a click listener
        // given to the old adapter is not carried over, so setOnListClickListener belongs after
        // this call.
        adapter = new JListViewAdapter(getContext(), typeCount, this);
        setAdapter(adapter);
    }

    private OnListScrollListener onListScrollListener;

    public void setOnListScrollListener(OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    /**
     * Only onScrollBottom must be implemented; the other callbacks default to doing nothing.
     */
    public static abstract class OnListScrollListener {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        public abstract void onScrollBottom();

        public void onScrollTop() {
        }
    }

    private OnListClickListener onListClickListener;

    public void setOnListClickListener(OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
        // Passing the listener on lets part views inside rows report their part clicks to the same
        // object; an adapter must already exist.
        this.adapter.setOnListClickListener(onListClickListener);
    }

    public static abstract class OnListClickListener {
        public abstract void onItemClick(View view, JSONObject itemData, int position);

        public void onItemPartClick(View view, JSONObject itemData, int position) {
        }

        public void onItemLongClick(View view, JSONObject itemData, int position) {
        }

        public void onItemPartLongClick(View view, JSONObject itemData, int position) {
        }
    }

    /**
     * Assumes every row is as tall as the first visible child: position 3, height 100 and top -40
     * give 3 * 100 - (-40) = 340 pixels; 0 when there are no children.
     */
    public int getScrollHeight() {
        View firstChild = getChildAt(0);
        if (firstChild == null)
            return 0;
        int firstVisiblePostion = getFirstVisiblePosition();
        int top = firstChild.getTop();
        int height = firstChild.getHeight();
        return firstVisiblePostion * height - top;
    }

    // 局部刷新
    public void updateView(int position) {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        // Off-screen positions have no child view and are skipped; getView renders them when they
        // scroll in.
        if (position < first || position > last)
            return;
        // position counts headers; the child index is its offset from the first visible row, and
        // the tag is the JuicerView list that JListViewAdapter.getView stored.
        View view = getChildAt(position - first);
        List<JuicerView> views = (List<JuicerView>) view.getTag();
        if (views != null && !views.isEmpty()) {
            for (JuicerView item : views) {
                ListItem listItem = adapter.getItem(position - getHeaderViewsCount());
                JuicerUtil.renderView(item, listItem.viewData, adapter.canRenderImage);
                // Part views keep a position tag so the adapter's click handlers can find the
                // item; here it is the list position passed in.
                if (item.getConfig().jlistPartClick) {
                    ((View) item).setTag(position);// 设置Tag
                }
                if (item.getConfig().jlistPartLongClick) {
                    ((View) item).setTag(position);// 设置Tag
                }
            }
        }
    }

    // 从JSONObject中创建ListItem
    public ListItem parse(JSONObject viewData, int layout) {
        ListItem item = new ListItem();
        item.layout = layout;
        item.viewType = getViewType(layout);
        item.viewData = viewData;
        return item;
    }

    /**
     * A new layout takes the current map size as its type, so layouts A, B, A get types 0, 1, 0.
     */
    private int getViewType(int layout) {
        Integer type = viewTypes.get(layout);
        if (type == null) {
            type = viewTypes.size();
            viewTypes.put(layout, type);
        }
        return type;
    }

    /**
     * One row: its JSON data, the layout resource to inflate and the view type derived from that
     * layout.
     */
    public static class ListItem {
        public JSONObject viewData;
        public int layout;
        public int viewType;
    }
}
