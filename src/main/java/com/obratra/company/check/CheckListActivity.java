/*
 * Shows the company's checks in three swipeable pages. Each page is a ViewPagerFrame that pages
 * through the user check list endpoint with its own type filter: owner, copy, or null. Tabs and a
 * page indicator drive the pager, and a selected page loads only while it is empty. A ListRefresh
 * event reloads every page. The create action fetches the company's projects, lets the user pick
 * one and opens CheckCreateActivity for it; onResume refreshes the per-tab message counts.
 */
package com.obratra.company.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class CheckListActivity extends BaseActivity
{
	protected static final String tag = "com.obratra.company.check.CheckListActivity";
	public static void startActivity(Context context,long companyId){
		Intent intent = new Intent(context,CheckListActivity.class);
		intent.putExtra("companyId",companyId);
		context.startActivity(intent);
	}

	private long companyId;
	private JEasyViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_check_list);

		companyId = getIntent().getLongExtra("companyId",0);

		pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class),3){
			@Override
			public Fragment getFragment(int index)
			{
				// The array is indexed by page position, so its order must match the tab order
				// that tab() maps by child index.
				String[] types = 
				{
					"owner",
					"copy",
					null
				};
				return ViewPagerFrame.newInstance(companyId,types[index]);
			}
			
			@Override
			public void onPageSelected(int index, Fragment fragment){
				ViewPagerFrame frame = (ViewPagerFrame)fragment;
				// Selecting a page fetches data only while its list is empty; later loads come
				// from pull-to-refresh, scrolling to the bottom or the ListRefresh event.
				if(frame.isEmpty()){
					frame.getData(true);
				}
			}
		};
		
		getView(R.id.indicator,PageIndicator.class).setViewPager(pager.getPager());
		
		addEventHandler(EventSystem.ListRefresh.class, new EventHandler(){
			@Override
			public void onEventPost(Object event)
			{
				// Every page reloads from its first page, for example after CheckCreateActivity
				// posts ListRefresh on a successful publish.
				for(int i = 0; i < pager.getAdapter().getCount();i++){
					ViewPagerFrame frame = (ViewPagerFrame)pager.getAdapter().getItem(i);
					frame.getData(true);
				}
			}
		});
		
	}

	public void help(View v){
		WebActivity.startActivity(this,"http://www.vendor.example/tutorial/index-app-check.html");
    }

	public void create(View v)
	{
		JSONObject params = new JSONObject();
		params.put("companyId",companyId);
		
		RequestConfig config = new RequestConfig();
		config.mask = true;
		config.cache = true;
		Http.request(this, "/company/project/list/v1", params,config, new Response(){
			@Override
			public void onSuccess(JSONObject result, String resultMessage)
			{
				final JSONArray projectList = result.getJSONArray("projectList");
				// With no projects, the user is told to add a project first and this list screen
				// closes.
				if(projectList.isEmpty()){
					Toast.makeText(CheckListActivity.this,"该公司无项目, 请先添加项目",Toast.LENGTH_SHORT).show();
					finish();
				}
				else{
					final String[] itemList = new String[projectList.size()];
					for(int i =0; i < itemList.length;i++){
						itemList[i] = projectList.getJSONObject(i).getString("name");
					}

					DialogUtil.list(CheckListActivity.this,"选择项目", itemList, new DialogUtil.OnListSelectListener(){
						@Override
						public void onSelect(int index, String item)
						{
							// The dialog index is also the index into projectList, because
							// itemList holds the project names in the same order.
							long projectId = projectList.getJSONObject(index).getLongValue("projectId");
							CheckCreateActivity.startActivity(CheckListActivity.this,companyId,projectId);
						}
					});
				}
			}
		});
	}

	public void tab(View view)
	{
		LinearLayout tabs = (LinearLayout)view.getParent();
		// The clicked view's position among its siblings is the page number; passing false
		// switches pages without a smooth scroll.
		int index = tabs.indexOfChild(view);
		pager.getPager().setCurrentItem(index,false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		//显示消息数量
		Util.showAppMsgCount(this,companyId,"check",R.id.all,R.id.executor,R.id.owner,R.id.copy);
	}
	
	public static class ViewPagerFrame extends Fragment{
		/**
		 * Type and companyId go into the arguments bundle and are read back in onCreateView.
		 */
		public static Fragment newInstance(long companyId,String type)
        {
			ViewPagerFrame frame = new ViewPagerFrame();
			Bundle args = new Bundle();
			args.putString("type",type);
			args.putLong("companyId",companyId);
			frame.setArguments(args);
			return frame;
        }
		
		private String type;
		private long companyId;
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
			type = getArguments().getString("type");
			companyId = getArguments().getLong("companyId",0);
			
			vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
			list = vm.getView(R.id.list,JSwipeListView.class);
			list.getListView().setSelector(R.color.transparent);
			list.getListView().setDividerHeight(0);
			//监听
			list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>(){
				@Override
				public void onItemClick(View clickView, JSONObject data, int position)
				{
					CheckInfoActivity.startActivity(vm.getContext(),data.getLongValue("checkId"),false);
					
					// isUpdate is cleared locally and the adapter redrawn, so the row loses its
					// update flag without reloading the list.
					data.put("isUpdate",false);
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
					// A nextIndex of 0 means no further page is known, so reaching the bottom
					// loads nothing more.
					if(nextIndex > 0) getData(false);
				}
			});
			
	        return vm.getRootView();
        }
		
		/**
		 * nextIndex is the server's cursor for the next page; pageSize is sent as nextSize.
		 */
		private long nextIndex = 0;
		private int pageSize = 20;
		
		private JSwipeListView list;
		private ViewModel vm;

		private void getData(boolean refresh)
        {
			list.showLoading();
			if(refresh){
				// a refresh always starts again from the first page
				nextIndex = 0;
				// The adapter is emptied so the refreshed first page replaces the old rows instead
				// of being appended after them.
				list.getAdapter().clear(true);
			}
			
			JSONObject params = new JSONObject();
			params.put("companyId",companyId);
			params.put("type",type);
			params.put("nextIndex",nextIndex);
			params.put("nextSize",pageSize);
			
			RequestConfig config = new RequestConfig();
			config.cache = true;
			config.setLoadingView(list);
			Http.request(getActivity(), "/company/user/check/list/v1", params,config, new Response(){
				@Override
				public void onSuccess(JSONObject result, String resultMessage)
				{
					// A full page of 20 rows sets the next cursor to the response's nextIndex. A
					// shorter page, for example 7 rows, sets it to 0, which ends paging.
					JSONArray array = result.getJSONArray("checkArray");
					
					for(int i=0;i<array.size();i++){
						JSONObject item = array.getJSONObject(i);
						
						//填充
						JListViewUtil.fillAssignData(item);
						
						item.put("createTime",TimeUtil.format(item.getLongValue("createTime"),"yyyy-MM-dd HH:mm"));
						
						// Flags for the row layout: isPassed and isDelete come from operateState,
						// and isUpdate is true when appState is non-empty.
						item.put("isPassed","passed".equals(item.getString("operateState")));
						item.put("isDelete","delete".equals(item.getString("operateState")));
						item.put("isUpdate",!StringUtil.isEmpty(item.getString("appState")));
						
						// Items are added without per-item notification; a single
						// notifyDataSetChanged follows the loop.
						list.getAdapter().addItem(list.parse(item,R.layout.p_check_list_frame_item),false);
					}
					list.getAdapter().notifyDataSetChanged();
					
					//加载界面隐藏
					list.hideLoading();
					
					//设置分页参数
					nextIndex = array.size()== pageSize ? (nextIndex = result.getIntValue("nextIndex")):0;
				}
			});
        }

		private boolean isEmpty()
        {
	        // Empty means the adapter holds no rows, which is what onPageSelected checks before a
	        // first load.
	        return list.getAdapter().isEmpty();
        }
		
	}

	
}
