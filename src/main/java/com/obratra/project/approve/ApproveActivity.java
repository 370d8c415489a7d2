/*
 * Hub screen for one project's approvals. onCreate stores the project id from the launching
 * intent, and every handler passes that id on. The three list buttons open the executor list or
 * the shared list screen in "owner" or "copy" mode. The create handler picks a form layout, an
 * endpoint and an optional fixed approval type from the tapped view's tag. onResume refreshes the
 * message counts shown on the three list buttons.
 */
package com.obratra.project.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obratra.R;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.Util;

public class ApproveActivity extends BaseActivity
{
	/**
	 * Read from the "projectId" extra, 0 when the extra is missing; passed unchanged to every
	 * screen opened here and to the count query.
	 */
	private long projectId;


	/**
	 * The "projectId" key written here must match the key read back in onCreate.
	 */
	public static void startActivity(Context context, long projectId)
	{
		Intent intent = new Intent(context, ApproveActivity.class);
		intent.putExtra("projectId", projectId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_approve);
		projectId = this.getIntent().getLongExtra("projectId", 0L);
	}

	//MI:事件|执行的审批
	public void executor(View v)
	{
		ApproveExecutorActivity.startActivity(this, projectId);
	}

	//MI:事件|我发起的审批
	public void owner(View v)
	{
		ApproveListActivity.startActivity(this, projectId, "owner");
	}

	//MI:事件|抄送我的
	public void copy(View v)
	{
		ApproveListActivity.startActivity(this, projectId, "copy");
	}

	//MI:事件|通用、采购...
	public void create(View v)
	{
		// getTag() must be set on the tapped view, or toString() throws NullPointerException; a
		// tag that matches no case opens nothing.
		String tag = v.getTag().toString();
		switch (tag)
		{
			// The first seven cases each have their own layout and endpoint and pass a null type,
			// so the create screen leaves its type field as the layout defines it.
			case "通用":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						null);
				break;

			case "采购":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_caigou,
						"/project/form/addPurchase/v1",
						null);
				break;

			case "报销":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_baoxiao,
						"/project/form/addReimburse/v1",
						null);
				break;

			case "物品领用":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_wupin,
						"/project/form/addReception/v1",
						null);
				break;

			case "请假":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_qingjia,
						"/project/form/addLeave/v1",
						null);
				break;

			case "出差":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_chuchai,
						"/project/form/addTravel/v1",
						null);
				break;

			case "外出":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_waichu,
						"/project/form/addGoout/v1",
						null);
				break;

			// This case and the four after it reuse the generic layout and common endpoint and
			// pass the tag itself as approveType; ApproveCreateActivity then locks the type field,
			// changes the title and sends the type as "title".
			case "方案":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						"方案");
				break;
				
			case "工程量":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						"工程量");
				break;
				
			case "合同":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						"合同");
				break;
				
			case "工程联系单":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						"工程联系单");
				break;
				
			case "文件":
				ApproveCreateActivity.startActivity(this,
						projectId,
						R.layout.p_approve_create_tongyong,
						"/project/form/addCommon/v1",
						"文件");
				break;
		}
	}

	public void help(View v)
	{
		// Opens the approval tutorial page inside the app's WebActivity.
		WebActivity.startActivity(this, "http://www.approve-help.example/tutorial/index-app-approve.html");
	}


	//////////////////////////////// 同步 Start ////////////////////////////////

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs each time the screen comes back to the front, so the counts reflect approvals
		// handled in child screens; the arguments are the project, the app name "form" and the ids
		// of the three button views.
		Util.showAppMsgCount(this, projectId, "form",
				R.id.executor,
				R.id.owner,
				R.id.copy
		);
	}

	//////////////////////////////// 同步 End ////////////////////////////////
}
