/*
 * Lists approval forms where the current user is an executor, split across pager pages that each
 * hold a ViewPagerFrame. Each frame pages through the list endpoint twenty items at a time,
 * decorating every returned form with display flags and a title before adding it to its swipe
 * list. Pull-to-refresh restarts from the first page, and scrolling to the bottom fetches the next
 * one while more remain. A ListRefresh event, posted after a new approval is submitted, reloads
 * every frame from the start.
 */
package com.obratra.company.approve;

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
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class ApproveExecutorActivity extends BaseActivity {

	protected static final String tag = "com.obratra.company.approve.ApproveExecutorActivity";
	private long companyId;
	private JEasyViewPager pager;

	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, ApproveExecutorActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_approve_executor);
		this.companyId = getIntent().getLongExtra("companyId", 0);

		this.pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {
			@Override
			public Fragment getFragment(int position) {
				// The page position indexes this array: position 1 sends operated true, position 2
				// false, and position 0 passes null, which Boolean.parseBoolean in getData also
				// turns into false.
				String[] operated = new String[] { null, "true", "false" };
				return ViewPagerFrame.newInstance(companyId, operated[position]);
			}

			@Override
			public void onPageSelected(int position, Fragment oldFragment) {
				// A frame given here is loaded from the first page only when its list is still
				// empty, so switching back to a loaded page keeps its items.
				ViewPagerFrame frame = (ViewPagerFrame) oldFragment;
				if (frame.isEmpty()) {
					frame.getData(true);
				}
			}
		};
		getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());

		addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
			@Override
			public void onEventPost(Object obj) {
				// Reloads each frame the adapter returns, clearing its items first.
				for (int i = 0; i < pager.getAdapter().getCount(); i++) {
					ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
					frame.getData(true);
				}
			}
		});
	}

	public void tab(View v) {
		// The clicked view's position among its parent's children is used as the page index, so
		// tab views must be direct children of one LinearLayout in page order.
		int i = ((LinearLayout) v.getParent()).indexOfChild(v);
		pager.getPager().setCurrentItem(i, false);
	}

	public static class ViewPagerFrame extends Fragment {

		private ViewModel vm;

		private long companyId;
		private String type;
		private JSwipeListView list;
		/**
		 * Offset of the next page to request; 0 means start from the beginning, and after a load
		 * it also means no further page, which stops onScrollBottom from fetching.
		 */
		private long nextIndex = 0;
		private int pageSize = 20;

		/**
		 * Values go into the arguments bundle rather than fields so onCreateView can read them
		 * even when the framework recreates the fragment.
		 */
		public static Fragment newInstance(long companyId, String type) {
			ViewPagerFrame frame = new ViewPagerFrame();
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putLong("companyId", companyId);
			frame.setArguments(bundle);
			return frame;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			type = getArguments().getString("type");
			companyId = getArguments().getLong("companyId", 0);
			vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);

			list = vm.getView(R.id.list, JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			list.getListView().setDividerHeight(0);
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
				@Override
				public void onItemClick(View v, JSONObject approve, int position) {
					ApproveInfoActivity.startActivity(vm.getContext(), approve.getLongValue("formId"), false);
					// Clears the new-message flag locally and redraws so the marker disappears
					// without a reload.
					approve.put("isUpdate", false);
					list.getAdapter().notifyDataSetChanged();
				}

				@Override
				public void onPullRefresh() {
					nextIndex = 0;
					getData(true);
				}

				@Override
				public void onScrollBottom() {
					// Only fetches when the last load returned a full page.
					if (nextIndex > 0) {
						getData(false);
					}
				}
			});
			return vm.getRootView();
		}

		/**
		 * true clears the list and requests from offset 0; false appends the page at the current
		 * nextIndex.
		 */
		private void getData(boolean newNextindex) {
			list.showLoading();
			if (newNextindex) {
				nextIndex = 0;
				list.getAdapter().clear(true);
			}
			JSONObject params = new JSONObject();
			params.put("companyId", companyId);
			params.put("type", "executor");
			params.put("operated", Boolean.parseBoolean(type));
			params.put("nextIndex", nextIndex);
			params.put("nextSize", pageSize);

			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);
			Http.request(getActivity(), "/company/user/form/list/v1", params, config, new Response() {
				@Override
				public void onSuccess(JSONObject data, String message) {
					JSONArray array = data.getJSONArray("formArray");
					for (int i = 0; i < array.size(); i++) {
						JSONObject item = array.getJSONObject(i);

						// type
						String appTypeName = "";
						String appType = item.getString("type");
						// An unmatched type leaves the name empty, so the title lacks the type
						// word.
						switch (appType) {
						case "common":
							appTypeName = "通用";
							break;
						case "purchase":
							appTypeName = "采购";
							break;
						case "reimburse":
							appTypeName = "报销";
							break;
						case "reception":
							appTypeName = "物品领用";
							break;
						case "leave":
							appTypeName = "请假";
							break;
						case "travel":
							appTypeName = "出差";
							break;
						case "goout":
							appTypeName = "外出";
							break;
						}

						// state
						if (item.getBooleanValue("finished")) {
							if (item.getString("result").equals("passed")) {
								item.put("isPassed", true);
							} else {
								item.put("isRefuse", true);
							}
						} else {
							item.put("isChecking", true);
						}
						item.put("title", item.getJSONObject("owner").getString("nickName") + "的" + appTypeName + "审批");
						item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
						item.put("isDelete", "delete".equals(item.getString("operateState")));
						item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState"))); // 显示新消息
						// Items are added without redrawing, and the adapter is notified once
						// after the loop.
						list.getAdapter().addItem(list.parse(item, R.layout.p_approve_execotor_frame_item), false);
					}
					list.getAdapter().notifyDataSetChanged();
					list.hideLoading();

					// next index
					nextIndex = array.size() == pageSize ? data.getIntValue("nextIndex") : 0;
				}
			});
		}

		/**
		 * Used by onPageSelected to decide whether a page still needs its first load.
		 */
		private boolean isEmpty() {
			return this.list.getAdapter().isEmpty();
		}

	}

}
