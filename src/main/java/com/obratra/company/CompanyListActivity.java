/*
 * Lists the current user's companies in a swipe list, reloading on every resume and on
 * pull-to-refresh. Tapping an item opens the company page using that item's companyId. When the
 * server returns no companies, a dialog offers to create one, and declining closes the screen.
 */
package com.obratra.company;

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
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

public class CompanyListActivity extends BaseActivity {
	private JSwipeListView list;
	private long userId;

	public static void startActivity(Context context) {
		context.startActivity(new Intent(context, CompanyListActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_list);
		
		userId = UserService.getUid(this);
		
		list = getView(R.id.list, JSwipeListView.class);
		list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
			@Override
			public void onItemClick(View v, JSONObject data, int position) {
				CompanyInfoActivity.startActivity(CompanyListActivity.this, data.getLongValue("companyId"));
			}
			
			@Override
			public void onPullRefresh() {
				getData(true);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getData(false);
	}

	/**
	 * immediatelyClear is true for pull-to-refresh, which empties the list before the request. On
	 * resume, the old items stay visible until a successful response clears and replaces them.
	 */
	private void getData(final boolean immediatelyClear) {
		list.showLoading();
		
		if (immediatelyClear) {
			list.getAdapter().clear(true);
		}
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		config.setLoadingView(list);
		
		Http.request(this, "/user/company/list/v1", null, config, new Response() {
			@Override
			public void onSuccess(JSONObject d, String msg) {
				if (!immediatelyClear) {
					list.getAdapter().clear(false);
				}
				
				JSONArray companyArray = d.getJSONArray("companyArray");
				for (int i=0; i<companyArray.size(); i++) {
					JSONObject company = companyArray.getJSONObject(i);
					// Items are added with false, and the adapter is notified once after the loop
					// instead of once per item.
					list.getAdapter().addItem(list.parse(company, R.layout.company_list_item), false);
				}
				list.getAdapter().notifyDataSetChanged();
				list.hideLoading();

				// The prompt comes after the list has been refreshed. Confirming opens company
				// creation, while declining finishes this screen.
				if (companyArray.isEmpty()) {
					DialogUtil.confirm(CompanyListActivity.this, "您还没有公司是否立即创建公司?", new DialogUtil.OnConfirmListener() {
						@Override
						public void onConfirm(boolean isConfirm) {
							if (isConfirm) {
								CompanyCreateActivity.startActivity(CompanyListActivity.this);
							} else {
								finish();
							}
						}
					});
				}
			}
		});
	}

	public void createCompany(View v) {
		CompanyCreateActivity.startActivity(this);
	}
}
