/*
 * Lets the user join a company by filling in a form, after a membership check. startActivity asks
 * the server whether the current user already belongs to the company, then opens either the
 * company page or this join screen. onCreate loads the company, adds the user's nickname to its
 * data, binds it, and fills the department selector. submit sends the form fields with the company
 * id and closes the screen on success.
 */
package com.obratra.company;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JFormView;

public class CompanyJoinActivity extends BaseActivity {
	/**
	 * Tag for the form dump logged in submit.
	 */
	protected static final String tag = CompanyJoinActivity.class.getName();
	private long companyId;
	
	/**
	 * Sends the membership check before any screen opens. From this entry, the join screen starts
	 * only when the server's exist flag is false.
	 */
	public static void startActivity(final Activity activity, final long companyId) {
		JSONObject params = new JSONObject();
		params.put("companyId", companyId);
		params.put("userId", UserService.getUid(activity));

		RequestConfig config = new RequestConfig();
		config.mask = true;

		// members go straight to the company page, others to the join form
		Http.request(activity, "/company/user/exist/v1", params, config, new Response() {
			@Override
			public void onSuccess(JSONObject d, String msg) {
				if (d.getBooleanValue("exist")) {
					CompanyInfoActivity.startActivity(activity, companyId);
				} else {
					Intent intent = new Intent(activity, CompanyJoinActivity.class);
					intent.putExtra("companyId", companyId);
					activity.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_join);
		// 0 when the extra is missing.
		companyId = getIntent().getLongExtra("companyId", 0);
		
		final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
		loadingLayout.showLoading();

		JSONObject params = new JSONObject();
		params.put("companyId", companyId);

		RequestConfig config = new RequestConfig();
		config.cache = true;

		Http.request(this, "/company/info/v1", params, config, new Response() {
			@Override
			public void onSuccess(JSONObject d, String msg) {
				JSONObject company = d.getJSONObject("company");

				if (company != null) {
					// Puts the user's nickname under comment before the ViewModel is built, so it
					// is part of the bound data.
					company.put("comment", UserService.getNickname(CompanyJoinActivity.this));
					new ViewModel(loadingLayout, company);

					// Turns each department entry into its string, in order. For example, an array
					// of two names gives a two-item selector, and an empty array gives none.
					JSONArray departmentArray = company.getJSONArray("departmentArray");
					String[] items = new String[departmentArray.size()];
					for (int i = 0; i < items.length; i++) {
						items[i] = departmentArray.get(i).toString();
					}

					getView(R.id.department, JSelectView.class).setItems(items);
					loadingLayout.hideLoading();
				} else {
					// A missing company object shows a toast and closes the screen without
					// binding.
					Toast.makeText(CompanyJoinActivity.this, "公司已被创建人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	public void submit(View v) {
		// A null form result sends nothing. Otherwise the company id is added to the form fields
		// before the request.
		JSONObject formData = getView(R.id.form, JFormView.class).getFormData();

		if (formData != null) {
			formData.put("companyId", companyId);
			// Logs the outgoing form as pretty-printed JSON.
			Log.d(tag, JSON.toJSONString(formData, true));

			RequestConfig config = new RequestConfig();
			config.mask = true;

			Http.request(this, "/company/user/add/v1", formData, config, new Response() {
				@Override
				public void onSuccess(JSONObject d, String msg) {
					Toast.makeText(CompanyJoinActivity.this, "成功加入公司", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}
}
