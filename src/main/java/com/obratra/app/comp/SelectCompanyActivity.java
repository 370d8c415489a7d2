/*
 * Loads the user's companies into a pull-to-refresh list and returns the tapped one as a Company
 * through a static listener. getData runs once on create and again on each pull, emptying the rows
 * before it requests. The response appends each parsed row without redrawing and then redraws once
 * and hides the loading view.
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

public class SelectCompanyActivity extends BaseActivity {

	public interface Listener {
		public void onSelected(Company company);
	}

	private JSwipeListView list;
	/**
	 * Static so the callback survives the Intent hop; one caller at a time, cleared in onDestroy
	 * on finish.
	 */
	private static Listener listener;

	/**
	 * The value handed to the listener, built from the tapped row's JSON; icon comes from the
	 * "smallLogoUrl" key.
	 */
	public static class Company {
		public long companyId;
		public String icon;
		public String name;
		public String type;
	}

	public static void startActivity(Context context, Listener listener) {
		SelectCompanyActivity.listener = listener;
		context.startActivity(new Intent(context, SelectCompanyActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_select_company);

		list = getView(R.id.list, JSwipeListView.class);
		list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
			@Override
			public void onPullRefresh() {
				getData();
			}

			@Override
			public void onItemClick(View view, JSONObject data, int position) {
				Company item = new Company();
				item.companyId = data.getLongValue("companyId");
				item.name = data.getString("name");
				item.icon = data.getString("smallLogoUrl");
				item.type = data.getString("type");

				// Finishing first is fine: onDestroy, which nulls the listener, runs only after
				// this handler returns.
				finish();
				listener.onSelected(item);
			}
		});

		getData();
	}

	private void getData() {
		list.showLoading();
		// Rows are emptied before the request so a refresh replaces the list instead of appending
		// to it.
		list.getAdapter().clear(true);

		RequestConfig config = new RequestConfig();
		config.cache = true;
		config.setLoadingView(list);
		Http.request(this, "/user/company/list/v1", null, config, new Response() {
			@Override
			public void onSuccess(JSONObject result, String msg) {
				JSONArray companyArray = result.getJSONArray("companyArray");
				for (int i = 0; i < companyArray.size(); i++) {
					JSONObject company = companyArray.getJSONObject(i);
					// Passing false defers the redraw; a single notifyDataSetChanged after the
					// loop covers every added row.
					list.getAdapter().addItem(list.parse(company, R.layout.common_select_company_item), false);
				}
				list.getAdapter().notifyDataSetChanged();
				list.hideLoading();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled only on a real finish, so a recreated activity still reports to the caller.
		if (isFinishing()) {
			listener = null;
		}
	}
}
