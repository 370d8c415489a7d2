/*
 * Shows the user's projects from /user/project/list/v1 and returns the tapped one to a static
 * Listener that startActivity stores before launch. onCreate binds the list and loads once.
 * Pull-to-refresh calls getData again, which clears the adapter and refills it from the response.
 * A tap copies four fields into a Project, finishes the activity and then calls the listener,
 * which onDestroy clears once the activity is finishing.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;

public class SelectProjectActivity extends BaseActivity{
	
	/*-------------------------------------------------------------------------<-Factory->---------------------------------------------------------------------------*/
	private static Listener listener;
	
	public static void startActivity(Context context, Listener listener){
		// The listener is static because it cannot go through the Intent; a newer launch replaces
		// it.
		SelectProjectActivity.listener = listener;
		context.startActivity(new Intent(context, SelectProjectActivity.class));
	}
	
	/*-------------------------------------------------------------------------<-Fields->---------------------------------------------------------------------------*/

	private JSwipeListView list;
	
	/*-------------------------------------------------------------------------<-Methods->---------------------------------------------------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.common_select_project);
		
		this.list = this.getView(R.id.list, JSwipeListView.class);
		this.list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
			
			/**
			 * 刷新
			 */
			@Override
			public void onPullRefresh() {
				SelectProjectActivity.this.getData();
			}

			/**
			 * 点击
			 */
			@Override
			public void onItemClick(View view, JSONObject data, int position) {

				Project item = new Project();
				
				item.projectId = data.getLongValue("projectId");
				item.name = data.getString("name");
				item.icon = data.getString("smallLogoUrl");
				item.type = data.getString("type");
				
				// The activity finishes before the callback runs, so the caller reacts while the
				// picker is already closing.
				SelectProjectActivity.this.finish();
				
				SelectProjectActivity.listener.onSelected(item);
			}
		});

		
		this.getData();
	}
	
	private void getData(){
		
		this.list.showLoading();
		// The adapter is emptied before each request so a refresh does not append to the old rows.
		this.list.getAdapter().clear(true);
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		config.setLoadingView(this.list);
		
		Http.request(this, "/user/project/list/v1", null, config, new Response() {
			@Override
			public void onSuccess(JSONObject result, String msg) {
				JSONArray data = result.getJSONArray("list");
				
				for(int i = 0; i < data.size(); i++){
					JSONObject item = data.getJSONObject(i);
					SelectProjectActivity.this.list.getAdapter().addItem(SelectProjectActivity.this.list.parse(item, R.layout.common_select_project_item), false);
				}
				
				// The adapter is notified once, after every row in the response has been added.
				SelectProjectActivity.this.list.getAdapter().notifyDataSetChanged();
				
				
				SelectProjectActivity.this.list.hideLoading();
			}
		});
	}
	
	/*-------------------------------------------------------------------------<-Lifecircle->---------------------------------------------------------------------------*/
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is cleared only when finishing, so a configuration change keeps it for the
		// recreated instance.
		if (isFinishing()) {
			SelectProjectActivity.listener = null;
		}
	}
	
	
	/*-------------------------------------------------------------------------<-Classes->---------------------------------------------------------------------------*/
	
	public interface Listener{
		/**
		 * Called with the tapped project after the activity has started finishing.
		 */
		public void onSelected(Project result);
	}
	
	/**
	 * Carries the tapped row's projectId, name and type, with smallLogoUrl stored as icon.
	 */
	public static class Project{
		public long projectId;
		public String name;
		public String icon;
		public String type;
	}
	

}
