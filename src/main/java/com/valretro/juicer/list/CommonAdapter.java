/*
 * A base list adapter that keeps its rows in an in-memory list and answers count, items and ids
 * from it, leaving row views to subclasses. Each mutator takes a refresh flag, so several changes
 * can be batched with only the last call passing true, and the attached list redraws once.
 */
package com.valretro.juicer.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class CommonAdapter<E> extends BaseAdapter {
	protected List<E> data;
	protected Context context;
	protected LayoutInflater layoutInflater;

	public CommonAdapter(Context context) {
		this.context = context;
		data = new LinkedList<E>();
		layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItems(List<E> data, boolean refresh) {
		this.data.addAll(data);
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}

	public void addItem(E data, boolean refresh) {
		this.data.add(data);
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}

	public void removeItem(E data, boolean refresh) {
		this.data.remove(data);
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}

	public void clear(boolean refresh) {
		this.data.clear();
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}

	public List<E> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public E getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row's position, so a row's id shifts when items are added or
		// removed before it.
		return position;
	}

}
