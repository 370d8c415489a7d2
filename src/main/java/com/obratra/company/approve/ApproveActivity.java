/*
 * Shows the approval hub for one company and routes each button to the matching screen, passing
 * along the company id taken from the launching intent. List buttons open either the executor list
 * or a filtered list. Create buttons open ApproveCreateActivity with a layout and submit endpoint
 * chosen from the view's tag. On every resume, message counts are refreshed for the three list
 * entry views.
 */
package com.obratra.company.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obratra.R;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.Util;

public class ApproveActivity extends BaseActivity {

	private long companyId;

	/**
	 * Entry point for other screens; companyId travels as an intent extra and is read back in
	 * onCreate, falling back to 0 if absent.
	 */
	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, ApproveActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_approve);
		this.companyId = getIntent().getLongExtra("companyId", 0);
	}

	public void executor(View v) {
		ApproveExecutorActivity.startActivity(this, companyId);
	}

	public void owner(View v) {
		// The filter string picks which of the user's forms ApproveListActivity shows; copy below
		// opens the same screen with the other filter.
		ApproveListActivity.startActivity(this, companyId, "owner");
	}

	public void copy(View v) {
		ApproveListActivity.startActivity(this, companyId, "copy");
	}

	public void create(View v) {
		// The tag text selects the form. The first six tags share the common layout and endpoint,
		// and all but the first pass their own tag as a fixed approval type. The remaining tags
		// each get a dedicated layout and endpoint with no type, and a tag matching no case does
		// nothing.
		switch (v.getTag().toString()) {
		case "通用": // common
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", null);
			break;
		case "方案":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", "方案");
			break;
		case "合同":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", "合同");
			break;
		case "工程量":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", "工程量");
			break;
		case "工程联系单":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", "工程联系单");
			break;
		case "文件":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_tongyong, "/company/form/addCommon/v1", "文件");
			break;
		case "采购":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_caigou, "/company/form/addPurchase/v1", null);
			break;
		case "报销":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_baoxiao, "/company/form/addReimburse/v1", null);
			break;
		case "物品领用":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_wupin, "/company/form/addReception/v1", null);
			break;
		case "请假":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_qingjia, "/company/form/addLeave/v1", null);
			break;
		case "出差":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_chuchai, "/company/form/addTravel/v1", null);
			break;
		case "外出":
			ApproveCreateActivity.startActivity(this, companyId, R.layout.p_approve_create_waichu, "/company/form/addGoout/v1", null);
			break;
		}
	}

	public void help(View v) {
		String url = "http://www.vendor.example/tutorial/index-app-approve.html";
		WebActivity.startActivity(this, url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, not only in onCreate, so counts update after returning from screens
		// opened here; the app name is form and the ids are the three list entry views.
		Util.showAppMsgCount(this, companyId, "form", R.id.executor, R.id.owner, R.id.copy);
	}

}
