/*
 * Base list adapter that holds items in a LinkedList and leaves view creation to subclasses, which
 * can use the inflater taken from the context. The add, remove and clear methods change the list
 * and call notifyDataSetChanged only when asked, so a caller can batch several changes and notify
 * once. An item's position also serves as its id.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class CommonAdapter<E> extends BaseAdapter {
    protected Context context;
    protected List<E> data;
    protected LayoutInflater layoutInflater;

    public CommonAdapter(Context context) {
        this.context = context;
        data = new LinkedList<>();
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItems(List<E> items, boolean isNotifyChange) {
        data.addAll(items);
        if (isNotifyChange) notifyDataSetChanged();
    }

    public void addItem(E item, boolean isNotifyChange) {
        data.add(item);
        if (isNotifyChange) notifyDataSetChanged();
    }

    public void removeItem(E item, boolean isNotifyChange) {
        // Removes only the first element equal to item, and does nothing if there is none.
        data.remove(item);
        if (isNotifyChange) notifyDataSetChanged();
    }

    public void clear(boolean isNotifyChange) {
        data.clear();
        if (isNotifyChange) notifyDataSetChanged();
    }

    /**
     * Returns the live list itself, so any change made through it needs a manual
     * notifyDataSetChanged.
     */
    public List<E> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // LinkedList.get walks the nodes, so each lookup takes time linear in position.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
