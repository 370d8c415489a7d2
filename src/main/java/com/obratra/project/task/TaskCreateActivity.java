/*
 * Collects a new task's form fields for one project and posts them to the task-add endpoint. The
 * project id comes from the launch intent in onCreate and is used twice: it filters the user list
 * behind both people pickers, and it is added to the submitted form. Submitting first hides the
 * keyboard. Only in the hide callback is the form read and sent with a mask; on success the
 * activity broadcasts a list refresh and closes.
 */
package com.obratra.project.task;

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

	private static final String tag = TaskCreateActivity.class.getSimpleName();; 
	
	/**
	 * The extra key must match the one read in onCreate.
	 */
	public static void startActivity(Context context, long projectId) {
		Intent intent = new Intent(context, TaskCreateActivity.class);
		intent.putExtra("projectId", projectId);
		context.startActivity(intent);
	}

	private long projectId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_task_create);

		// Defaults to 0 when the extra is missing, and that 0 is then sent as projectId.
		projectId = getIntent().getLongExtra("projectId", 0);
		JSONObject params = new JSONObject();
		params.put("projectId", projectId);

		// Both pickers share one params object and endpoint, so both offer the same project
		// members.
		getView(R.id.fuzeren, JSelectPeopleEditView.class)
			.setPeopleListData("/project/user/list/v1", params); 
		getView(R.id.chaosong, JSelectPeopleEditView.class)
			.setPeopleListData("/project/user/list/v1", params); 
		
		getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
	}

	public void submit(View v) { 
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			@Override
			public void onHided() {
				// When the form returns null, nothing is sent.
				JSONObject params = getView(R.id.form, JFormView.class).getFormData();
				if (params != null) {
					params.put("projectId", projectId); 
					Log.d(tag, JSON.toJSONString(params, true));
					
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(TaskCreateActivity.this, "/project/task/add/v1", params, config, new Response() { 
						public void onSuccess(JSONObject result, String code) {
							// Posted before finish so that any list screen listening for
							// ListRefresh reloads and shows the new task.
							EventBus.getDefault().post(new EventSystem.ListRefresh());
							Toast.makeText(TaskCreateActivity.this, "任务发布成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
	}
}
