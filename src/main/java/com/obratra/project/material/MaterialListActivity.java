/*
 * Shows a project's materials on a three-page pager whose pages list materials of type owner,
 * executor and copy. Each page is a ViewPagerFrame that fetches its own list from the server in
 * pages of 20. A page loads when it is first selected while its list is empty, on pull-to-refresh,
 * on scrolling to the bottom while more data remains, and whenever a ListRefresh event reaches
 * this activity, which reloads every page. Tapping a row opens the detail screen for the item's
 * type, and the create button opens a creation screen picked from a three-entry dialog.
 */
package com.obratra.project.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.Util;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

/**
 * 材料列表, 按 owner / executor / copy 分页显示
 */
public class MaterialListActivity extends BaseActivity{
	
	protected static final String tag = MaterialListActivity.class.getName();

	/**
	 * Starts the screen for one project; the id travels as the "projectId" extra, which onCreate
	 * reads back with 0 as the default when it is absent.
	 */
	public static void startActivity(Context context, long projectId) {
		Intent it = new Intent(context, MaterialListActivity.class);
		it.putExtra("projectId", projectId);
		context.startActivity(it);
	}

	private long projectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
		setContentView(R.layout.p_material_list);

		projectId = getIntent().getLongExtra("projectId", 0);

		// The pager holds three pages, and getFragment maps positions 0, 1 and 2 to the list types
		// owner, executor and copy, so the type array and the page count must stay the same
		// length.
		pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {
			@Override
			public Fragment getFragment(int position) {
				String[] type = {"owner", "executor", "copy"};
				return ViewPagerFrame.newInstance(projectId, type[position]);
			}

			@Override
			public void onPageSelected(int position, Fragment fragment) {
				ViewPagerFrame frame = (ViewPagerFrame) fragment;
				// Loads a page lazily the first time it is shown; once its list holds rows,
				// swiping back to it keeps those rows instead of fetching again.
				if (frame.isEmpty()) frame.getData(true);
			}
		};
		getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());

		// 列表刷新事件: 重新加载所有分页
		addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
			@Override
			public void onEventPost(Object post) {
				// Reloads every page from its first position and clears the rows already shown, so
				// new or changed materials appear on all three lists.
				for (int i = 0; i < pager.getAdapter().getCount(); i++) {
					ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
					frame.getData(true);
				}
			}
		});
	}

	private JEasyViewPager pager;

	public void help(View button) {
		WebActivity.startActivity(this, "http://www.sample-site.example/tutorial/index-app-material.html");
	}

	public void create(View button) {
		final String[] materialTypes = {"通用", "商砼", "砂浆"};
		DialogUtil.list(this, "选择材料类型", materialTypes, new DialogUtil.OnListSelectListener() {
			public void onSelect(int position, String text) {
				// The switch compares the chosen label against the same strings used in
				// materialTypes, so renaming an entry in one place but not the other makes that
				// choice do nothing.
				switch (text) {
				case "通用":
					MaterialCreateGeneralActivity.startActivity(MaterialListActivity.this, projectId);
					break;
				case "商砼":
					MaterialCreateShangtongActivity.startActivity(MaterialListActivity.this, projectId);
					break;
				case "砂浆":
					MaterialCreateShajiangActivity.startActivity(MaterialListActivity.this, projectId);
					break;
				}
			}
		});
	}
	
	public void tab(View textView) {
		// The page index is the tapped view's position among its parent's children, so the tab
		// order in the layout must match the pager order, and any other child placed before a tab
		// shifts the index.
		LinearLayout tabbar = (LinearLayout) textView.getParent();
		int index = tabbar.indexOfChild(textView);
		pager.getPager().setCurrentItem(index, false);
	}
	
	/**
	 * -----------------------------------------
	 * ViewPager 填充框架
	 * -----------------------------------------
	 */
	public static class ViewPagerFrame extends Fragment {
		
		/**
		 * Passes projectId and type through the fragment arguments, which onCreateView reads back
		 * when the view is built.
		 */
		public static Fragment newInstance(long projectId, String type) {
			ViewPagerFrame frame = new ViewPagerFrame();
			Bundle args = new Bundle();
			args.putString("type", type);
			args.putLong("projectId", projectId);
			frame.setArguments(args);
			return frame;
		}

		private ViewModel vm;
		private long projectId;
		private String type;
		private JSwipeListView list;
		
		/**
		 * 分页位置, 0 表示没有更多数据
		 */
		private long nextIndex = 0;
		/**
		 * Rows requested per call; a reply with exactly this many rows is taken as a sign that
		 * more may follow.
		 */
		private int pageSize = 20;
		
		@Override
		public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
			projectId = getArguments().getLong("projectId", 0);
			type = getArguments().getString("type");
			vm = new ViewModel(inflate.getContext(), R.layout.tpl_swipelist_3type);
			list = vm.getView(R.id.list, JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			
			list.getListView().setDividerHeight(0);
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
				public void onScrollBottom() {
					// nextIndex stays 0 until a full page has arrived, so reaching the bottom
					// before the first load, or after a short last page, fetches nothing.
					if(nextIndex > 0L) getData(false);
				}
				public void onPullRefresh() {
					getData(true);
				}
				public void onItemClick(View itemView, JSONObject object, int position) {
					long materialId = object.getLongValue("materialId");
					switch (object.getString("type")) {
					case "common":
						MaterialInfoGeneralActivity.startActivity(vm.getContext(), materialId, false);
						break;
					case "concrete":
						MaterialInfoShangtongActivity.startActivity(vm.getContext(), materialId, false);
						break;
					case "mortar":
						MaterialInfoShajiangActivity.startActivity(vm.getContext(), materialId, false);
						break;
					}
					// Clears the row's update marker as soon as the row is opened and redraws the
					// list, so the marker disappears without a reload.
					object.put("isUpdate", false);
					list.getAdapter().notifyDataSetChanged();
				}
			});
			return vm.getRootView();
		}
		
		/**
		 * 获取列表
		 * @param cover 重新加载
		 */
		private void getData(boolean cover) {
			list.showLoading();
			// A full reload restarts paging at position 0 and empties the adapter before the
			// request, so rows from the previous load are not kept.
			if(cover) {
				nextIndex = 0;
				list.getAdapter().clear(true);
			}
			
			JSONObject body = new JSONObject();
			body.put("projectId", projectId);
			body.put("type", type);
			body.put("nextIndex", nextIndex);
			body.put("nextSize", pageSize);
			
			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);
			Http.request(getActivity(), "/project/user/material/list/v1", body, config, new Response() {
				public void onSuccess(JSONObject object, String tips) {
					JSONArray array = object.getJSONArray("list");
					for(int i=0; i<array.size(); i++) {
						JSONObject item = array.getJSONObject(i);
						int template = 0;
						// Picks the row layout by type; an unknown type leaves template at 0.
						// Concrete and mortar rows get the m³ suffix appended to their stere
						// value, so "12" becomes "12m³".
						switch (item.getString("type")) {
						case "common":
							template = R.layout.p_material_list_frame_general;
							break;
						case "concrete":
							template = R.layout.p_material_list_frame_shangtong;
							item.put("stere", item.getString("stere") + "m³");
							break;
						case "mortar":
							template = R.layout.p_material_list_frame_shajiang;
							item.put("stere", item.getString("stere") + "m³");
							break;
						}
						// Timestamps are formatted for display, and a supplyTime of 0 or below
						// shows as an empty string instead of a formatted epoch.
						item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
						item.put("supplyTime", item.getLongValue("supplyTime") > 0 ? TimeUtil.format(item.getLongValue("supplyTime"), "yyyy-MM-dd HH:mm") : "");
						// A row counts as updated when appState is non-empty; onItemClick clears
						// this flag again.
						item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState")));
						// Rows are added without notifying, and the adapter is refreshed once
						// after the whole batch.
						list.getAdapter().addItem(list.parse(item, template), false);
					}
					list.getAdapter().notifyDataSetChanged();
					list.hideLoading();
					// With pageSize 20, a reply of 20 rows stores the server's nextIndex for the
					// next scroll, while a reply of 13 rows sets 0 and stops further paging.
					nextIndex = array.size() == pageSize ? object.getIntValue("nextIndex") : 0;
				}
			});
		}
		
		private boolean isEmpty() {
			// onPageSelected uses this to decide whether a page still needs its first load.
			return list.getAdapter().isEmpty();
		}

	}

	/**
	 * Runs on every return to the screen, so the per-tab message counts on the owner, executor and
	 * copy views are refreshed after a detail screen closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 显示应用消息计数消息
		Util.showAppMsgCount(this, projectId, "material", R.id.owner, R.id.executor, R.id.copy);
	}
}
