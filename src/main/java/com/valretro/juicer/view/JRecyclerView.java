/*
 * Turns a RecyclerView into a JuicerView whose rows are ListItem records drawn by
 * JRecyclerViewAdapter. The constructor reads XML attributes for layout manager, orientation,
 * column count, divider and dragging. It then builds the adapter around the shared viewTypes map
 * and sets up the view. With dragging on, RecyItemTouchHelperCallback reorders the adapter's data
 * list in place, so getViewdata returns the JSON objects in their new order. Click handling goes
 * through the adapter, which holds the OnListClickListener.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRecyclerView extends RecyclerView implements JuicerView {

    /**
     * Layout id to view type number, filled by getViewType; this same map instance is handed to
     * the adapter.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<>();
    private JRecyclerViewAdapter adapter;
    private JuicerViewConfig cfg;

    //item分割线颜色
    private String jrecyclerDivider;
    //item分割线尺寸
    private int jrecyclerDividerHeight;
    //是否可以拖拽
    private boolean jrecyclerDraggable = false;
    //默认线性布局
    private int jrecyclerLayoutManager = 1;
    //默认竖向布局
    private int jrecyclerLayoutOrientation = 1;
    //以grid形式展示布局时的列数,默认每排1列
    private int jrecyclerColumnCount = 1;
    //Item拖动帮助类
    private RecyItemTouchHelperCallback recyItemTouchHelperCallback;

    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) return;
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JRecyclerView);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JRecyclerView);
        for (int i = 0, n = a.getIndexCount(); i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.JRecyclerView_jrecyclerDivider) {
                this.jrecyclerDivider = a.getString(attr);
            } else if (attr == R.styleable.JRecyclerView_jrecyclerDraggable) {
                this.jrecyclerDraggable = a.getBoolean(attr, false);
            } else if (attr == R.styleable.JRecyclerView_jrecyclerLayoutManager) {
                this.jrecyclerLayoutManager = a.getInt(attr, 1);
            } else if (attr == R.styleable.JRecyclerView_jrecyclerColumnCount) {
                this.jrecyclerColumnCount = a.getInt(attr, 1);
            } else if (attr == R.styleable.JRecyclerView_jrecyclerDividerHeight) {
                this.jrecyclerDividerHeight = a.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.JRecyclerView_jrecyclerLayoutOrientation) {
                this.jrecyclerLayoutOrientation = a.getInt(attr, 1);
            }
        }
        a.recycle();
        // The adapter exists before the layout manager so the linear branch can give it the
        // orientation, which the drag callback reads to pick directions; the grid branch leaves it
        // unset.
        adapter = new JRecyclerViewAdapter(viewTypes);
        setAdapter(adapter);
        if (jrecyclerLayoutManager == 1) {
            if (jrecyclerLayoutOrientation == 1) {
                setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                adapter.setLinearLayoutOrientation(LinearLayoutManager.VERTICAL);
            } else {
                setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                adapter.setLinearLayoutOrientation(LinearLayoutManager.HORIZONTAL);
            }
        } else {
            setLayoutManager(new GridLayoutManager(context, jrecyclerColumnCount));
        }

        //添加列表分割线
        if (jrecyclerDividerHeight > 0)
            addItemDecoration(new JRecyclerViewDivider(getContext(), LinearLayoutManager.VERTICAL, jrecyclerDividerHeight, jrecyclerDivider != null ? Color.parseColor(jrecyclerDivider) : Color.TRANSPARENT));

        // With nested scrolling off, the list sends no nested scroll events to a scrolling parent.
        setNestedScrollingEnabled(false);
        setItemAnimator(new DefaultItemAnimator());
        // Once attached, the helper starts a drag on long press because isLongPressDragEnabled
        // returns true.
        if (jrecyclerDraggable) {
            recyItemTouchHelperCallback = new RecyItemTouchHelperCallback(getContext(), adapter);
            new ItemTouchHelper(recyItemTouchHelperCallback).attachToRecyclerView(this);
        }
    }

    //设置拖动监听事件
    public void setDragListener(DragListener dragListener) {
        //判断拖动帮助类是否为空
        if (recyItemTouchHelperCallback != null)
            recyItemTouchHelperCallback.setDragListener(dragListener);
    }

    //允许最后一个Item拖动
    public void setLastDraggable(boolean lastDraggable) {
        // Needs jrecyclerDraggable to have been set, since the callback is null otherwise.
        recyItemTouchHelperCallback.setLastDraggable(lastDraggable);
    }

    @Override
    public JRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reads the adapter's live data list, so after drags the JSON objects come out in their
     * dragged order.
     */
    public JSONArray getViewdata() {
        JSONArray ray = new JSONArray(adapter.getItemCount());
        List<ListItem> items = adapter.getData();
        for (ListItem item : items) {
            ray.add(item.viewData);
        }
        return ray;
    }

    /**
     * A new layout takes the current map size: layouts A, B, A get types 0, 1, 0.
     */
    private int getViewType(int layout) {
        Integer type = viewTypes.get(layout);
        if (type == null) {
            type = viewTypes.size();
            viewTypes.put(layout, type);
        }
        return type;
    }

    //从JSONObject中创建ListItem
    public ListItem parse(JSONObject viewData, int layout) {
        ListItem item = new ListItem();
        item.layout = layout;
        item.viewType = getViewType(layout);
        item.viewData = viewData;
        return item;
    }

    //item事件处理
    public void setOnListClickListener(OnListClickListener onListClickListener) {
        // Stored on the adapter; each call replaces the previous listener.
        this.adapter.onListClickListener = onListClickListener;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    /**
     * The list holds no form value: getValue and validate return null, and the other JuicerView
     * calls do nothing.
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
        //DO NOTHING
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

    /**
     * item拖拽辅助类
     */
    public static class RecyItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private Context context;
        private DragListener dragListener;
        private JRecyclerViewAdapter adapter;
        /**
         * When false, the last adapter position can neither be dragged nor take a dragged item.
         */
        private boolean lastDraggable = true;

        public RecyItemTouchHelperCallback(Context context, JRecyclerViewAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        public void setDragListener(DragListener dragListener) {
            this.dragListener = dragListener;
        }

        //设置最后一个Item是否可以拖拽
        public void setLastDraggable(boolean lastDraggable) {
            this.lastDraggable = lastDraggable;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            //判断最后一个Item
            if (!lastDraggable && viewHolder.getAdapterPosition() == adapter.getItemCount() - 1) {
                // No movement flags make the last item fixed.
                return 0;
            }

            // A grid allows dragging in all four directions and no swipe. Linear lists drag along
            // their orientation; their swipe flags have no effect because isItemViewSwipeEnabled
            // returns false.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, 0);
            } else {
                if (adapter.getLinearLayoutOrientation() == LinearLayoutManager.VERTICAL) {

                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                    return makeMovementFlags(dragFlags, swipeFlags);
                } else {
                    final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();//得到拖动ViewHolder的position
            int toPosition = target.getAdapterPosition();

            //如果最后一个Itme不可以拖拽，那么就不做处理
            if (!lastDraggable && toPosition == adapter.getItemCount() - 1) {
                // A move onto the last slot is reported as handled, but data and adapter stay
                // unchanged, so the dragged item does not take that slot.
                return true;
            }

            // Adjacent swaps shift the item one step at a time and keep the others in order:
            // moving 1 to 3 in [A, B, C, D] swaps (1,2) then (2,3), giving [A, C, D, B].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    List<ListItem> items = adapter.getData();
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    List<ListItem> items = adapter.getData();
                    Collections.swap(items, i, i - 1);
                }
            }
            // The data list is already reordered, so this only tells RecyclerView about the single
            // move.
            adapter.notifyItemMoved(fromPosition, toPosition);
            return true;//返回true表示执行拖动
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When a drag starts the DragListener is called, or the row is given the gray_3
            // background; the release is handled in clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (dragListener != null) {
                    dragListener.onSelectedChanged(viewHolder.itemView);
                } else {
                    viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_3));
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // After the drop the row is restored, then notifyDataSetChanged rebinds every row at
            // its new position.
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.clearView(viewHolder.itemView);
            } else {
                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;//是否可拖拽
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping is off whatever the swipe flags, which is why onSwiped is empty.
            return false;
        }
    }

    /**
     * Only onItemClick must be implemented; the other callbacks default to doing nothing.
     */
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
     * Replaces the default drag highlight: onSelectedChanged runs when a drag starts and clearView
     * when the row is released, instead of the gray and transparent backgrounds.
     */
    public interface DragListener {
        void onSelectedChanged(View itemView);

        void clearView(View itemView);
    }

    /**
     * One row: its JSON data, the layout resource, and that layout's view type from getViewType.
     */
    public static class ListItem {
        public JSONObject viewData;
        public int layout;
        public int viewType;
    }
}
