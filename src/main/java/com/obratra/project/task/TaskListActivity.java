/*
 * Lists a project's tasks in three swipeable tabs, one per role filter: executor, owner and copy.
 * Each tab is a ViewPagerFrame fragment that pages through the user task-list endpoint 20 items at
 * a time, following the server's nextIndex cursor. A tab reloads when it is selected while empty,
 * on pull-to-refresh, and on a ListRefresh event, which reloads every tab. It also loads the next
 * page on scroll to bottom while more pages remain. Tab buttons switch pages by their position in
 * the parent layout, and onResume refreshes the per-tab message counts.
 */
package com.obratra.project.task;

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
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class TaskListActivity extends BaseActivity {

	protected static final String tag = TaskListActivity.class.getName();

	public static void startActivity(Context context, long projectId) {
		Intent intent = new Intent(context, TaskListActivity.class);
		intent.putExtra("projectId", projectId);
		context.startActivity(intent);
	}

	private long projectId;
	private JEasyViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
		setContentView(R.layout.p_task_list); 

		projectId = getIntent().getLongExtra("projectId", 0);

		// The page count is 3, and getFragment maps page 0, 1, 2 to the dicts entries. The count,
		// the array order and the tab order in the layout must all agree.
		pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {
			@Override
			public Fragment getFragment(int pageNo) {
				String[] dicts = {"executor", "owner", "copy"};  
				return ViewPagerFrame.newInstance(projectId, dicts[pageNo]);
			}

			@Override
			public void onPageSelected(int position, Fragment fragment) {
				ViewPagerFrame frame = (ViewPagerFrame) fragment;
				// Loads lazily: a tab that already holds items keeps them when the user comes back
				// to it.
				if (frame.isEmpty()) {
					frame.getData(true);
				}
			}
		};
		getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());

		addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
			public void onEventPost(Object event) {
				// Reloads every page, not only the visible one, so each tab reflects the new or
				// changed task.
				for (int i = 0; i < pager.getAdapter().getCount(); i++) {
					ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
					frame.getData(true);
				}
			}
		});
	}

	public static class ViewPagerFrame extends Fragment {   
		public static Fragment newInstance(long projectId, String type) {
			ViewPagerFrame frame = new ViewPagerFrame();  
			Bundle bundle = new Bundle();
			bundle.putLong("projectId", projectId);
			bundle.putString("type", type);
			frame.setArguments(bundle);
			return frame;
		}

		private long projectId;
		private String type;

		private ViewModel vm;
		private JSwipeListView list;
		/**
		 * Server cursor for the next request. A refresh resets it to 0, and after a short page it
		 * is also 0, meaning no further pages.
		 */
		private long nextIndex = 0;
		private int pageSize = 20;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
			type = getArguments().getString("type");
			projectId = getArguments().getLong("projectId", 0);

			vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
			list = vm.getView(R.id.list, JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			list.getListView().setDividerHeight(0);
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
				@Override
				public void onItemClick(View view, JSONObject data, int position) {
					TaskInfoActivity.startActivity(vm.getContext(), data.getLongValue("taskId"), false);

					// Clears the update flag locally once the task is opened, so the row's marker
					// disappears without a reload.
					data.put("isUpdate", false);
					list.getAdapter().notifyDataSetChanged();
				};

				@Override
				public void onPullRefresh() {
					getData(true); 
				}

				@Override
				public void onScrollBottom() {
					// After a short last page nextIndex is 0, so scrolling further sends no
					// request.
					if (nextIndex > 0) {
						getData(false); 
					}
				}
			});

			return vm.getRootView();
		}

		private void getData(boolean isRefresh) {
			list.showLoading();

			// A refresh resets the cursor and empties the adapter before requesting, so the
			// results replace the list instead of being appended.
			if (isRefresh) {
				nextIndex = 0;
				list.getAdapter().clear(true);
			} 

			JSONObject params = new JSONObject();
			params.put("projectId", projectId);
			params.put("type", type);
			params.put("nextIndex", nextIndex);
			params.put("nextSize", pageSize);

			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);
			Http.request(getActivity(), "/project/user/task/list/v1", params, config, new Response() {
				@Override
				public void onSuccess(JSONObject result, String code) { 
					JSONArray items = result.getJSONArray("list");
					for (int i = 0; i < items.size(); i++) {
						JSONObject obj = items.getJSONObject(i);
						JListViewUtil.fillAssignData(obj);
						obj.put("createTime", TimeUtil.format(obj.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
						// Turns operateState and appState into boolean flags for the item layout
						// bindings, alongside the formatted createTime.
						obj.put("isPassed", "passed".equals(obj.getString("operateState")));
						obj.put("isDelete", "delete".equals(obj.getString("operateState")));
						obj.put("isUpdate", !StringUtil.isEmpty(obj.getString("appState")));

						// Items are added without notifying, then one notifyDataSetChanged runs
						// after the loop.
						list.getAdapter().addItem(list.parse(obj, R.layout.p_task_list_frame_item), false);
					}
					list.getAdapter().notifyDataSetChanged();
					list.hideLoading();

					// A full page means more may follow, so the server's cursor is kept. With
					// pageSize 20, a reply of 20 items stores result.nextIndex, while a reply of
					// 13 items stores 0 and stops scroll loading.
					nextIndex = items.size() == pageSize ? result.getIntValue("nextIndex") : 0;
				}
			});
		}

		/**
		 * onPageSelected checks this to decide whether to load a tab on first view.
		 */
		private boolean isEmpty() {
			return list.getAdapter().isEmpty();
		}
	}

	public void create(View v) {
		TaskCreateActivity.startActivity(this, projectId);
	}

	public void help(View v) {
		WebActivity.startActivity(this, "http://www.app-help.example/tutorial/index-app-task.html");
	}

	/**
	 * Tab buttons must be direct children of one LinearLayout, in page order. Tapping the child at
	 * index 1 selects the owner page, without the slide animation.
	 */
	public void tab(View v) {
		LinearLayout tabs = (LinearLayout) v.getParent();
		int pageNo = tabs.indexOfChild(v);
		pager.getPager().setCurrentItem(pageNo, false);
	}

	/**
	 * 显示各标签的消息数
	 */
	public void onResume() {
		super.onResume();
		// Refreshes the message counts for the task app in this project, one count per tab view
		// id.
		Util.showAppMsgCount(this, projectId, "task", R.id.executor, R.id.owner, R.id.copy);
	}
}
