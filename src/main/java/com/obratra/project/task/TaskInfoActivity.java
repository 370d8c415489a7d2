/*
 * Shows one task's details above a feedback section and lets the viewer mark the task complete.
 * fillFirstView fetches the task, rewrites some fields for display, binds it through a ViewModel,
 * and then wires up delete and a calendar reminder. finishTask asks for confirmation, posts an
 * update and re-runs the first view. The fetched object and its raw createTime are kept in fields
 * because onResume rebuilds the reminder from them. Until the fetch succeeds, obj is null and the
 * reminder is skipped.
 */
package com.obratra.project.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.CalendarUtil;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class TaskInfoActivity extends DetailActivity {

	public static void startActivity(Context context, long taskId, boolean jumpToFeedback) {
		Intent intent = new Intent(context, TaskInfoActivity.class);
		intent.putExtra("taskId", taskId);
		intent.putExtra("jumpToFeedback", jumpToFeedback);
		context.startActivity(intent);
	}

	private long taskId;
	/**
	 * Task JSON from the last fetch. It is null before any fetch succeeds and after a fetch that
	 * returned no object.
	 */
	private JSONObject obj;
	private ViewModel vm;
	/**
	 * Raw createTime, saved before the object's field is overwritten with a formatted string that
	 * the reminder cannot use.
	 */
	private long createTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_task_info); 

		taskId = getIntent().getLongExtra("taskId", 0);
		initDetail();

		// The switch to the non-default view happens only when the launcher passed jumpToFeedback
		// as true.
		if (getIntent().getBooleanExtra("jumpToFeedback", false)) {
			setCurrView(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs each time the screen returns to the foreground, so the reminder is rebuilt.
		// findViewById may return null when the first view holding the reminder is not present.
		TextView reminder = (TextView) findViewById(R.id.reminder);
		if (reminder != null) {
			initReminder(reminder);
		}
	}

	private void initReminder(TextView reminder) {
		if (obj != null) {
			CalendarUtil.initReminder(this, reminder, taskId, "工程派任务计划", obj.getString("title"), createTime, obj.getLongValue("expireTime"));
		}
	}

	@Override
	public void fillFirstView(final View firstView) {
		final LoadingLayout loading = (LoadingLayout) firstView.findViewById(R.id.loading);
		loading.showLoading();

		JSONObject params = new JSONObject();
		params.put("taskId", taskId);

		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(this, "/project/task/info/v1", params, config, new Response() {
			@Override	
			public void onSuccess(JSONObject result, String code) {
				obj = result.getJSONObject("object");
				if (obj != null) {
					long uid = UserService.getUid(TaskInfoActivity.this);
					// The task owner sees the confirm-completion label and everyone else sees the
					// plain completion label. finishTask compares the button text with the owner
					// label to choose its dialog message, so the two strings must stay identical.
					if (obj.getJSONObject("owner").getLongValue("userId") == uid) {
						obj.put("operateName", "确认完成");
					} else {
						obj.put("operateName", "完成");
					}
					// Read before the next lines replace the field with its display form.
					createTime = obj.getLongValue("createTime");
					obj.put("createTime", TimeUtil.format(createTime, "yyyy-MM-dd HH:mm"));

					vm = new ViewModel(firstView, obj);

					loading.hideLoading();

					// init delete
					JSONObject params = new JSONObject();
					params.put("taskId", taskId);
					// Uses a new params object, leaving the one from the fetch untouched.
					Util.initDelete(getView(R.id.delete), obj, "/project/task/delete/v1", params);

					// init reminder
					TextView reminder = (TextView) firstView.findViewById(R.id.reminder);
					initReminder(reminder);
				} else {
					Toast.makeText(TaskInfoActivity.this, "任务已被发布人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	public void finishTask(View v) {
		// The message is chosen by matching the tapped view's text against the owner label set in
		// fillFirstView.
		String msg = ((TextView)v).getText().toString().equals("确认完成") ? "确认完成后将不可修改, 确定任务验收完成?" : "完成后将不可修改, 确定完成任务?";  
		DialogUtil.confirm(this, msg, new DialogUtil.OnConfirmListener() {
			@Override
			public void onConfirm(boolean ok) {
				if (ok) {
					JSONObject params = new JSONObject();
					// passed true completes the task. On success the first view is rebuilt, which
					// refetches the task and relabels the button.
					params.put("passed", true);
					params.put("taskId", taskId);

					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(TaskInfoActivity.this, "/project/task/update/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject result, String code) {
							onFirstViewCreate(getFirstView());
						}
					});
				}
			}
		});
	}

	@Override
	public void setDetailData(DetailData data) {
		// Feedback is posted under appName task with the task id, and the list is read from the
		// task feedback endpoint filtered by taskId.
		data.layout = R.layout.p_task_info_detail;

		data.feedbackParams.put("appName", "task");
		data.feedbackParams.put("appId", taskId);
		data.feedbackListApi = "/project/task/feedbackList/v1";
		data.feedbackListParams.put("taskId", taskId);
	}
}
