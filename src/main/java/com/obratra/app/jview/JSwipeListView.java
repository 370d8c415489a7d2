/*
 * A list screen that stacks a loading layout, a pull-to-refresh container and a JListView, and
 * forwards the list's clicks, scroll-to-bottom and refresh events to one JSwipeListListener. After
 * each load the caller must call hideLoading, which reveals the list, shows the empty panel when
 * the adapter has no rows, stops the refresh spinner and re-arms load-more. Until then further
 * scroll-to-bottom events are dropped.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.valretro.common.util.AttrUtil;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JListViewAdapter;

/**
 * 封装
 * 第一层：LoadingLayout
 * 第二层：JListView
 * 第三层：下拉刷新
 */
public class JSwipeListView extends LinearLayout {

	private LoadingLayout loadingLayout;
	private View emptyPanel;
	private SwipeRefreshLayout swipe;
	private JListView listview;

	/**
	 * Guards against repeated load-more requests; set when onScrollBottom is forwarded and cleared
	 * only by hideLoading.
	 */
	private volatile boolean isLoadingMore = false;
	private JSwipeListListener listener;
	
	public JSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.common_swipelistview, null);
		addView(view, new ViewGroup.LayoutParams(-1, -1));
		
		if(isInEditMode())
			return;
		
		// Number of item view types for the list, 1 when the attribute is absent; it is set on the
		// list before the adapter is bound.
		int typeCount = AttrUtil.getAttribute(context, attrs, R.styleable.JSwipeListView, 0, 1);
		
		// The inflated root itself is the LoadingLayout, which starts with its text loading state.
		loadingLayout = (LoadingLayout) view;
		emptyPanel = view.findViewById(R.id.empty);
		listview = (JListView) view.findViewById(R.id.list);
		swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		listview.setTypeCount(typeCount);

		// 绑定到适配器
		listview.bindAdapter();
		loadingLayout.showTextLoding();

		// 列表项点击事件
		listview.setOnListClickListener(new JListView.OnListClickListener() {
			@Override
			public void onItemClick(View v, JSONObject item, int pos) {
				if (listener != null)
					listener.onItemClick(v, item, pos);
			}

			@Override
			public void onItemLongClick(View v, JSONObject item, int pos) {
				if (listener != null)
					listener.onItemLongClick(v, item, pos);
			}

			// 列表项内部item点击事件
			@Override
			public void onItemPartClick(View v, JSONObject item, int pos) {
				if (listener != null)
					listener.onItemPartClick(v, item, pos);
			}
		});
		
		// 列表滚动到底部自动加载更多
		listview.setOnListScrollListener(new JListView.OnListScrollListener() {
			@Override
			public void onScrollBottom() {
				// With no listener the flag is left unset, so scrolling does nothing until one is
				// attached.
				if(listener != null) {
					if(isLoadingMore == false) {
						isLoadingMore = true;
						listener.onScrollBottom();
					}
				}
			}
		});

		// 下拉刷新
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(listener != null)
					listener.onPullRefresh();
				else
					swipe.setRefreshing(false);
			}
		});
	}
	
	public void showLoading() {
		loadingLayout.addAnimLoading();
	}

	public void hideLoading() {
		swipe.setVisibility(View.VISIBLE);
		// The empty panel is visible only when the adapter holds no rows, e.g. after a refresh
		// that returned nothing.
		emptyPanel.setVisibility(listview.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
		loadingLayout.hideLoading();
		swipe.setRefreshing(false);
		// Re-arms load-more, so the next scroll to the bottom is forwarded again.
		isLoadingMore = false;
	}
	
	public JListView.ListItem parse(JSONObject data, int type) {
		return listview.parse(data, type);
	}

	public JListView getListView() {
		return this.listview;
	}

	public JListViewAdapter getAdapter() {
		return this.listview.getAdapter();
	}

	public void setJSwipeListListener(JSwipeListListener listener) {
		this.listener = listener;
	}

	/**
	 * Only onPullRefresh must be implemented; the other callbacks default to doing nothing.
	 */
	public static abstract class JSwipeListListener<E> {

		// 条目点击事件
		public void onItemClick(View view, JSONObject item, int pos) {};
		
		// 条目长按事件
		public void onItemLongClick(View view, JSONObject item, int pos) {};
		
		// 条目局部点击
		public void onItemPartClick(View view, JSONObject item, int pos) {};
		
		// 滚动到底部加载更多
		public void onScrollBottom() {};

		// 下拉刷新
		public abstract void onPullRefresh();
	}
}
