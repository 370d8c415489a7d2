/*
 * Adapts a list of items for a RecyclerView, inflating each row from the layout resource whose
 * registered view type matches, then rendering the item's viewData into every JuicerView found in
 * that row. Binding stores the row position as the row view's tag, and clickable part views are
 * tagged with the row view, so the click handlers can recover the position from either tag. The
 * add and remove methods edit the item list and, when asked to apply changes immediately, notify
 * the RecyclerView; the range-change calls rebind later rows so their stored positions stay
 * correct.
 */
package com.valretro.juicer.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JRecyclerViewAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener{

    protected JRecyclerView.OnListClickListener onListClickListener;
    private JuicerViewConfig cfg;
    /**
     * Maps a layout resource id to the view type it is inflated for; it is searched in reverse
     * (type to layout) when creating holders.
     */
    private Map<Integer, Integer> viewTypes;
    private List<JRecyclerView.ListItem> data = new LinkedList<>();
    /**
     * Chooses the LayoutParams given to inflated rows; it should be set before rows are created,
     * because existing holders keep the LayoutParams they were given.
     */
    private int orientation = LinearLayout.VERTICAL;

    public JRecyclerViewAdapter(Map<Integer, Integer> viewTypes) {
        this.viewTypes = viewTypes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Linear search over the map: with {layoutA→0, layoutB→1}, viewType 1 inflates layoutB; a
        // type with no entry falls through to the exception.
        for (int layoutId : viewTypes.keySet()) {
            if (viewTypes.get(layoutId) == viewType) {

                // The view is inflated with no parent, so its LayoutParams are set explicitly just
                // below: full width in a vertical list, content-sized in a horizontal one.
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
                if (this.orientation == LinearLayout.VERTICAL) {
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                else {
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                JRecyclerViewHolder holder = new JRecyclerViewHolder(view);
                // Every row view gets both listeners; which callback fires is chosen in onClick
                // and onLongClick from the kind of tag the clicked view holds.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Only views whose config asks for part clicks get their own listeners; other
                // child views leave the click to the row view.
                for (JuicerView jview : holder.getJviews()) {

                    if (jview.getConfig().jlistPartClick) {
                        ((View) jview).setOnClickListener(this);
                    }
                    if (jview.getConfig().jlistPartLongClick) {
                        ((View) jview).setOnLongClickListener(this);
                    }

                }

                return holder;

            }
        }

        throw new RuntimeException("viewType=" + viewType + "不存在");

    }

    public void setLinearLayoutOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getLinearLayoutOrientation() {
        return orientation;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        JRecyclerViewHolder vh = (JRecyclerViewHolder) holder;
        JRecyclerView.ListItem item = data.get(position);

        // 用于点击区域视图取出父视图（整项的ContentView）中的position
        vh.getContentView().setTag(position);

        for (JuicerView view : vh.getJviews()) {
            JuicerUtil.renderView(view, item.viewData, false);
            // A part view's tag is the row view, not a number, which lets onClick tell the two
            // cases apart; the position is read from the row view's tag at click time.
            if (view.getConfig().jlistPartClick || view.getConfig().jlistPartLongClick) {
                ((View) view).setTag(vh.getContentView());
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).viewType;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(JRecyclerView.ListItem item, int insertPos, boolean immediate) {
        data.add(insertPos, item);
        if (immediate) {
            notifyItemInserted(insertPos);
            // Rebinds from the insert point to the end so shifted rows refresh their position
            // tags; e.g. inserting at 2 into 4 items gives size 5 and rebinds 3 rows starting at
            // 2.
            notifyItemRangeChanged(insertPos, data.size() - insertPos);
        }
    }

    public void addItem(JRecyclerView.ListItem item, boolean immediate) {
        data.add(item);
        if (immediate) {
            // Index of the appended item; the following range covers only that one row.
            int added = data.size() - 1;
            notifyItemInserted(added);
            notifyItemRangeChanged(added, data.size() - added);
        }
    }

    public void addItems(List<JRecyclerView.ListItem> items, boolean immediate) {
        data.addAll(items);
        if (immediate) {
            notifyDataSetChanged();
        }
    }

    public void removeItem(int pos, boolean immediate) {
        data.remove(pos);
        if (immediate) {
            notifyItemRemoved(pos);
            // E.g. removing pos 1 from 4 items leaves size 3, so rows 1 and 2 are rebound;
            // removing pos 3 leaves size 3, so nothing follows it.
            if (pos != data.size()) { // 移除的不是最后一项，须同步position
                notifyItemRangeChanged(pos, data.size() - pos);
            }
        }
    }

    public void clear(boolean immediate) {
        data.clear();
        if (immediate) {
            notifyDataSetChanged();
        }
    }

    public List<JRecyclerView.ListItem> getData() {
        // Returns the live list, so changes made through it are not followed by any notify call.
        return data;
    }

    @Override
    public void onClick(View v) {
        if (onListClickListener != null) {

            Object tag = v.getTag();
            if (tag != null) {

                int position;
                JRecyclerView.ListItem item;

                // An Integer tag marks the row view itself; any other non-null tag is a part
                // view's row view, whose tag is the position, e.g. a part in row 3 reports
                // onItemPartClick with position 3.
                if (tag instanceof Integer) { // 未点击区域
                    position = (int) tag;
                    item = getData().get(position);
                    onListClickListener.onItemClick(v, item.viewData, position);
                }
                else { // 点击区域
                    position = (int) ((View) tag).getTag();
                    item = getData().get(position);
                    onListClickListener.onItemPartClick(v, item.viewData, position);
                }

            }

        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (onListClickListener != null) {

            Object tag = v.getTag();
            if (tag != null) {

                int position;
                JRecyclerView.ListItem item;

                if (tag instanceof Integer) { // 未点击区域
                    position = (int) tag;
                    item = getData().get(position);
                    onListClickListener.onItemLongClick(v, item.viewData, position);
                }
                else { // 点击区域
                    position = (int) ((View) tag).getTag();
                    item = getData().get(position);
                    onListClickListener.onItemPartLongClick(v, item.viewData, position);
                }
                // Returning true consumes the long click only when a listener handled it;
                // otherwise false lets the framework treat it as unconsumed.
                return true;

            }

        }
        return false;
    }
}
