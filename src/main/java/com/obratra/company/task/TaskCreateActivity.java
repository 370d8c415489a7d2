/*
 * Collects a new task from a form and sends it to the server for one company. The company id
 * arrives as an intent extra in onCreate and is reused to set up both people pickers and the
 * attachment field, and again to tag the submitted form. submit hides the keyboard first and reads
 * the form only in the hide callback. On a successful add request it posts a ListRefresh event so
 * listening screens reload, then shows a toast and closes.
 */
package com.obratra.company.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class TaskCreateActivity extends BaseActivity {
	private static final String tag = TaskCreateActivity.class.getSimpleName();
	/**
	 * Read from the intent in onCreate. It defaults to 0 when the extra is absent, and that 0
	 * would then be sent with the people-list and task-add requests.
	 */
	private long companyId;

	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, TaskCreateActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_task_create);
		companyId = getIntent().getLongExtra("companyId", 0);
		
		JSONObject param = new JSONObject();
		param.put("companyId", companyId);
		// Both people pickers share the same param object, so they query the user list of the same
		// company.
		getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/company/user/list/v1", param);
		getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/company/user/list/v1", param);
		
		getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(true, companyId);
	}
	
	public void submit(View view) {
		// The form is read inside onHided, so getFormData runs only once the keyboard is gone.
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener(){
			@Override
			public void onHided() {
				JSONObject param = getView(R.id.form, JFormView.class).getFormData();
				// When getFormData returns null, the request is skipped and nothing else happens
				// here.
				if (param != null) {
					param.put("companyId", companyId);
					Log.d(tag, JSON.toJSONString(param, true));
					
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(
						TaskCreateActivity.this,
						"/company/task/add/v1",
						param,
						config,
						new Response() {
							@Override
							public void onSuccess(JSONObject data, String code) {
								// TaskListActivity registers a handler for this event, so posting
								// it makes all three of its tabs reload from their first page.
								EventBus.getDefault().post(new EventSystem.ListRefresh());
								Toast.makeText(TaskCreateActivity.this, "任务发布成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					);
				}
			}
		});
	}
}
