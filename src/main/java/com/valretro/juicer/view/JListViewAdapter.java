/*
 * Supplies JListView rows from ListItem data. getView inflates an item's layout the first time,
 * stores the row's JuicerViews in its tag and renders them again on every bind. Views flagged for
 * part clicks get this adapter as click or long-click listener. Their tag holds the row position,
 * so the handlers can look up the item and call the list's OnListClickListener.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.list.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

public class JListViewAdapter extends CommonAdapter<JListView.ListItem> implements View.OnClickListener, View.OnLongClickListener {

    private JListView.OnListClickListener onListClickListener;
    private JListView listView;
    //允许图片加载
    protected boolean canRenderImage = true;
    private int typeCount = 1;

    public JListViewAdapter(Context context, int typeCount, JListView listView) {
        super(context);
        this.typeCount = typeCount;
        this.listView = listView;
    }

    protected void setOnListClickListener(JListView.OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.ListItem li = getItem(position);
        List<JuicerView> views;
        View v;
        if (convertView == null) {
            views = new ArrayList<>();
            v = layoutInflater.inflate(li.layout, null);
            views.addAll(Juicer.selectJViews(v, false));
            for (JuicerView view : views) {
                //点击元素设置监听事件
                if (view.getConfig().jlistPartClick) {
                    ((View) view).setOnClickListener(this);
                }
                if (view.getConfig().jlistPartLongClick) {
                    ((View) view).setOnLongClickListener(this);
                }
            }
            //通过v中tag记录需要携带的JuicerView
            v.setTag(views);
        } else {
            // A recycled row reuses the JuicerView list stored when it was created, which assumes
            // it came from this item's layout.
            v = convertView;
            views = (List<JuicerView>) v.getTag();
        }
        // New and recycled rows are both rendered; part views get the current position as tag
        // because a recycled view may hold another row's position.
        for (int i = 0; i < views.size(); i++) {
            JuicerView jview = views.get(i);
            JuicerUtil.renderView(jview, li.viewData, canRenderImage);
            //设置Tag
            if (jview.getConfig().jlistPartClick) {
                ((View) jview).setTag(position);
            }
            if (jview.getConfig().jlistPartLongClick) {
                ((View) jview).setTag(position);
            }
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView is used directly as the item index.
        int position = (int) v.getTag();
        if (onListClickListener != null) {
            JListView.ListItem li = getItem(position);
            onListClickListener.onItemPartClick(v, li.viewData, position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (onListClickListener != null) {
            JListView.ListItem li = getItem(position);
            onListClickListener.onItemPartLongClick(v, li.viewData, position);
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return this.typeCount;
    }

    @Override
    public int getItemViewType(int position) {
        int vtc = getViewTypeCount();
        // With one type every row is type 0 whatever its layout; otherwise the type parse gave the
        // item is used.
        if (vtc == 1) {
            return 0;
        } else {
            return getItem(position).viewType;
        }
    }
}
