/*
 * Paged lists of approvals the user takes part in as executor, split across two ViewPager tabs.
 * Each tab is a ViewPagerFrame fragment that keeps its own paging cursor. It requests
 * "/project/user/form/list/v1" with type "executor" and an operated flag set per tab. Rows are
 * decorated with a title, status flags and a formatted time before they are bound to the item
 * layout. Tab buttons switch pages, a ListRefresh event reloads every frame from the start, and
 * tapping a row opens ApproveInfoActivity.
 */
package com.obratra.project.approve;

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
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class ApproveExecutorActivity extends BaseActivity
{
	protected final static String tag = ApproveExecutorActivity.class.getName();

	public static void startActivity(Context context, long projectId)
	{
		Intent intent = new Intent(context, ApproveExecutorActivity.class);
		intent.putExtra("projectId", projectId);
		context.startActivity(intent);
	}


	private long projectId;
	private JEasyViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));

		setContentView(R.layout.p_approve_executor);
		projectId = this.getIntent().getLongExtra("projectId", 0L);

		pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2)
		{
			@Override
			public Fragment getFragment(int position)
			{
				// The pager has 2 pages, so position 0 passes null and position 1 passes "true";
				// Boolean.parseBoolean(null) is false, so page 0 asks for operated=false and page
				// 1 for operated=true.
				String[] tabs = {
						null,
						"true",
						"false"
				};

				return ViewPagerFrame.newInstance(projectId, tabs[position]);
			}

			@Override
			public void onPageSelected(int position, Fragment fragment)
			{
				ViewPagerFrame frame = (ViewPagerFrame) fragment;

				// Loads only when the list is empty, so going back to a tab keeps its rows and
				// scroll position.
				if(frame.isEmpty()) //MI:判断|列表为空
				{
					frame.getData(true);
				}
			}
		};

		PageIndicator pageIndicator = getView(R.id.indicator, PageIndicator.class);
		pageIndicator.setViewPager(pager.getPager());

		addEventHandler(EventSystem.ListRefresh.class, new EventHandler()
		{
			@Override
			public void onEventPost(Object event)
			{
				// Calls getData(true) on each frame the adapter returns, which clears it and
				// reloads from index 0.
				for(int i = 0; i < pager.getAdapter().getCount(); i++)
				{
					ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
					frame.getData(true);
				}
			}
		});
	}

	public void tab(View v)
	{
		// The page index is the tapped view's position among its parent's children, so the tab
		// buttons must sit in page order inside one LinearLayout, or the cast fails.
		LinearLayout layout = (LinearLayout) v.getParent();
		int index = layout.indexOfChild(v);

		pager.getPager().setCurrentItem(index, false);
	}

	////////////////////////////////////////////////////////////////////////////////

	public static class ViewPagerFrame extends Fragment
	{
		public static Fragment newInstance(long projectId, String type)
		{
			ViewPagerFrame frame = new ViewPagerFrame();
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putLong("projectId", projectId);
			frame.setArguments(bundle);
			return frame;
		}

		private String type;
		private long projectId;

		private ViewModel vm;
		private JSwipeListView list;

		/**
		 * 0 means both "request the first page" and "no further page"; after a reply it is the
		 * server's next index only when the reply filled a whole page.
		 */
		private long nextIndex = 0;
		private int pageSize = 20;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			type = this.getArguments().getString("type");
			projectId = this.getArguments().getLong("projectId", 0);

			vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);

			list = vm.getView(R.id.list, JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			list.getListView().setDividerHeight(0);
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>()
			{
				@Override
				public void onItemClick(View view, JSONObject item, int position)
				{
					// The row's "isUpdate" flag is cleared locally and redrawn, so its update
					// marker goes away without a new request.
					ApproveInfoActivity.startActivity(vm.getContext(), item.getLongValue("formId"), false);

					item.put("isUpdate", false);
					list.getAdapter().notifyDataSetChanged();
				}

				@Override
				public void onPullRefresh()
				{
					nextIndex = 0;
					getData(true);
				}

				@Override
				public void onScrollBottom()
				{
					// Further pages are requested only while the cursor is non-zero, i.e. after a
					// full page.
					if(nextIndex > 0)
					{
						getData(false);
					}
				}
			});

			return vm.getRootView();
		}

		// 根据查询条件，取得列表数据
		private void getData(final boolean isFrist)
		{
			list.showLoading();

			// A first load resets the cursor and empties the adapter; a later call appends to the
			// rows already shown.
			if(isFrist)
			{
				nextIndex = 0;
				list.getAdapter().clear(true);
			}

			final JSONObject params = new JSONObject();
			params.put("projectId", projectId);
			params.put("type", "executor");
			params.put("operated", Boolean.parseBoolean(type));
			params.put("nextIndex", nextIndex);
			params.put("nextSize", pageSize);

			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);

			Http.request(getActivity(), "/project/user/form/list/v1", params, config, new Response()
			{

				@Override
				public void onSuccess(JSONObject data, String msg)
				{
					JSONArray array = data.getJSONArray("list");
					for(int i = 0; i < array.size(); i++)
					{
						JSONObject row = array.getJSONObject(i);
						String type = row.getString("type");
						String text = "";
						// Unknown server types leave text empty, so the title becomes nickName +
						// "的审批".
						switch(type)
						{
							case "common":
								text = "通用";
								break;

							case "purchase":
								text = "采购";
								break;

							case "reimburse":
								text = "报销";
								break;

							case "reception":
								text = "物品领用";
								break;

							case "leave":
								text = "请假";
								break;

							case "travel":
								text = "出差";
								break;

							case "goout":
								text = "外出";
								break;
						}
						// Finished rows with result "passed" get isPassed and every other finished
						// result gets isRefuse; unfinished rows get isChecking, so each row
						// carries exactly one status flag.
						if(row.getBooleanValue("finished"))
						{
							String result = row.getString("result");
							if(result.equals("passed"))
							{
								row.put("isPassed", true);
							}
							else
							{
								row.put("isRefuse", true);
							}
						}
						else
						{
							row.put("isChecking", true);
						}
						row.put("title", row.getJSONObject("owner").getString("nickName") + "的" + text + "审批");
						row.put("createTime", TimeUtil.format(row.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));

						row.put("isDelete", "delete".equals(row.getString("operateState")));
						row.put("isUpdate", !StringUtil.isEmpty(row.getString("appState")));

						// Rows are added without notifying, and the single notifyDataSetChanged
						// after the loop redraws them once.
						list.getAdapter().addItem(list.parse(row, R.layout.p_approve_execotor_frame_item), false);
					}

					list.getAdapter().notifyDataSetChanged();
					list.hideLoading();

					// Example: 20 rows with nextIndex 20 store 20 for the next scroll; 7 rows
					// store 0 and stop paging. A last page of exactly 20 triggers one more
					// request, which returns 0 rows and stops.
					nextIndex = array.size() != pageSize ? 0 : data.getIntValue("nextIndex");
				}
			});
		}

		//MI:判断|返回列表是否为空
		private boolean isEmpty()
		{
			return list.getAdapter().isEmpty();
		}
	}

}
