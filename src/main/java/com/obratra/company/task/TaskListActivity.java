/*
 * Lists a company's tasks in three swipe-list tabs, one per relation type (executor, owner, copy).
 * Each tab is a ViewPagerFrame fragment that pages through the user task list endpoint. A tab
 * loads when it is selected while empty, when it is pulled to refresh, or when a ListRefresh event
 * arrives, which reloads every tab from the first page. Each fragment tracks its paging position
 * in nextIndex: zero means start over or no more pages, and a positive value lets scrolling to the
 * bottom append the next page. The tab buttons switch pages by their position in their parent
 * layout.
 */
package com.obratra.company.task;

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
import com.obratra.app.util.JListViewUtil;
import com.obratra.app.util.Util;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class TaskListActivity extends BaseActivity {
	protected static final String tag = TaskListActivity.class.getName();
	private long companyId;
	private JEasyViewPager pager;

	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, TaskListActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_task_list);
		companyId = getIntent().getLongExtra("companyId", 0);
		
		// Creates three pages. getFragment maps index 0, 1 and 2 to executor, owner and copy, and
		// tab() relies on the tab buttons sitting in that same order inside their parent.
		pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {
			@Override
			public Fragment getFragment(int index) {
				String[] types = {"executor", "owner", "copy"};
				return ViewPagerFrame.newInstance(companyId, types[index]);
			}

			@Override
			public void onPageSelected(int pos, Fragment f) {
				ViewPagerFrame frame = (ViewPagerFrame)f;
				// A tab loads only when it is shown while empty; a tab that already has rows keeps
				// them.
				if (frame.isEmpty())
					frame.getData(true);
			}
		};
		getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
		
		addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
			@Override
			public void onEventPost(Object event) {
				// Calls getData(true) on every fragment, so each one clears its rows and restarts
				// from the first page.
				for (int i = 0; i < pager.getAdapter().getCount(); i++) {
					((ViewPagerFrame)pager.getAdapter().getItem(i)).getData(true);
				}
			}	
		});
	}
	
	public void create(View view) {
		// The company id is passed on, so the new task is created for the same company. Its
		// ListRefresh event then reloads these tabs.
		TaskCreateActivity.startActivity(this, companyId);
	}
	
	public void help(View view) {
		WebActivity.startActivity(this, "http://www.vendor.example/tutorial/index-app-task.html");
	}
	
	public void tab(View view) {
		LinearLayout parent = (LinearLayout)view.getParent();
		// The clicked view's position among its siblings is the page index; for example, the
		// second button selects page 1. Passing false switches pages without a smooth scroll.
		int index = parent.indexOfChild(view);
		pager.getPager().setCurrentItem(index, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Util.showAppMsgCount(this, companyId, "task", R.id.executor, R.id.owner, R.id.copy);
	}
	
	public static class ViewPagerFrame extends Fragment {
		private long companyId;
		private String type;
		private ViewModel vm;
		/**
		 * Start of the next page, as given by the server. 0 means either start from the beginning
		 * or that no further page exists.
		 */
		private long nextIndex = 0;
		/**
		 * Number of rows requested per call. A reply with exactly this many rows is taken to mean
		 * another page may follow.
		 */
		private int pageSize = 20;
		private JSwipeListView list;

		public static Fragment newInstance(long companyId, String type) {
			Fragment fragment = new ViewPagerFrame();
			Bundle arguments = new Bundle();
			arguments.putLong("companyId", companyId);
			arguments.putString("type", type);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Values come from the fragment arguments, which Android keeps when it recreates the
			// fragment, so a recreated tab keeps its company and type.
			type = getArguments().getString("type");
			companyId = getArguments().getLong("companyId", 0);
			vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
			
			list = vm.getView(R.id.list, JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			list.getListView().setDividerHeight(0);
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
				@Override
				public void onItemClick(View view, JSONObject obj, int position) {
					TaskInfoActivity.startActivity(vm.getContext(), obj.getLongValue("taskId"), false);
					// Clears the update flag locally, so the item's update marker disappears at
					// once without a reload.
					obj.put("isUpdate", false);
					list.getAdapter().notifyDataSetChanged();
				}
				@Override
				public void onPullRefresh() {
					nextIndex = 0;
					getData(true);
				}

				@Override
				public void onScrollBottom() {
					// Loads more only after a full page. With nextIndex at 0 there is nothing
					// further, so no request is made.
					if (nextIndex > 0)
						getData(false);
				}
			});
			
			return vm.getRootView();
		}
		
		private void getData(final boolean refresh) {
			list.showLoading();
			if (refresh) {
				// a full reload starts again from the first page
				nextIndex = 0;
				// A refresh empties the list before the first page is fetched, so old rows are not
				// mixed with new ones.
				list.getAdapter().clear(true);
			}
			
			JSONObject param = new JSONObject();
			param.put("companyId", companyId);
			param.put("type", type);
			param.put("nextIndex", nextIndex);
			param.put("nextSize", pageSize);
			
			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);

			Http.request(
				getActivity(),
				"/company/user/task/list/v1",
				param,
				config,
				new Response() {
					@Override
					public void onSuccess(JSONObject data, String code) {
						JSONArray array = data.getJSONArray("taskArray");
						for(int i = 0; i < array.size(); i++) {
			            	JSONObject obj = array.getJSONObject(i);
			            	JListViewUtil.fillAssignData(obj);
			            	// createTime is replaced by formatted text for display.
			            	obj.put("createTime", TimeUtil.format(obj.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
			            	// Derived booleans for the item layout: the passed and deleted states
			            	// come from operateState, and the update marker is set whenever
			            	// appState is non-empty.
			            	obj.put("isPassed", "passed".equals(obj.getString("operateState")));
			            	obj.put("isDelete", "delete".equals(obj.getString("operateState")));
			            	obj.put("isUpdate", !StringUtil.isEmpty(obj.getString("appState")));

			            	// Rows are added without notifying each time; a single
			            	// notifyDataSetChanged follows the loop.
			            	list.getAdapter().addItem(list.parse(obj, R.layout.p_task_list_frame_item), false);
			            }
			            list.getAdapter().notifyDataSetChanged();
			            list.hideLoading();
			            
			            // With pageSize 20, a 20-row reply stores the server's nextIndex so
			            // scrolling down loads more. A 13-row reply sets 0 and paging stops.
			            if (array.size() == pageSize)
			            	nextIndex = data.getIntValue("nextIndex");
			            else
			            	nextIndex = 0;
					}
				}
			);
		}
		
		private boolean isEmpty() {
			// True when the adapter holds no rows; onPageSelected uses this to load a tab on first
			// view.
			return list.getAdapter().isEmpty();
		}
	}
}
