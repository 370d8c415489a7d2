/*
 * Shows one task's details in a DetailActivity: the first view is filled from the task info
 * request, and the detail part is a feedback list. onCreate reads the task id before initDetail.
 * The response in fillFirstView sets obj and createTime, which initReminder depends on, so the
 * reminder is set up only once that response has arrived. finishTask asks for confirmation, sends
 * an update marking the task passed, then rebuilds the first view through onFirstViewCreate.
 * setDetailData supplies the detail layout and the feedback parameters keyed by the task id.
 */
package com.obratra.company.task;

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
	/**
	 * Task JSON from the last info response. It is null until that response arrives, and stays
	 * null when the server returned no task.
	 */
	private JSONObject obj;
	private ViewModel vm;
	private long taskId;
	/**
	 * Numeric creation time, saved before obj's createTime field is overwritten with formatted
	 * text.
	 */
	private long createTime;
	
	public static void startActivity(Context context, long taskId, boolean jumpToFeedback) {
		Intent intent = new Intent(context, TaskInfoActivity.class);
		intent.putExtra("jumpToFeedback", jumpToFeedback);
		intent.putExtra("taskId", taskId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_task_info);
		
		taskId = getIntent().getLongExtra("taskId", 0);
		initDetail();

		if (getIntent().getBooleanExtra("jumpToFeedback", false)) {
			// Runs only when the jumpToFeedback extra was true; the default of false leaves the
			// initial view unchanged.
			this.setCurrView(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The reminder view may be absent from the current layout, hence the null check.
		// initReminder also does nothing until obj has been loaded.
		TextView reminder = (TextView)findViewById(R.id.reminder);
		if (reminder != null)
			initReminder(reminder);
	}
	
	private void initReminder(TextView view) {
		// On a fresh start obj is still null, so onResume skips the reminder here and
		// fillFirstView sets it up after the response.
		if (obj != null) {
			CalendarUtil.initReminder(
				this,
				view,
				taskId,
				"工程派任务计划",
				obj.getString("title"),
				createTime,
				obj.getLongValue("expireTime")
			);
		}
	}

	@Override
	public void fillFirstView(final View view) {
		final LoadingLayout loading = (LoadingLayout)view.findViewById(R.id.loading);
		loading.showLoading();
		JSONObject param = new JSONObject();
		param.put("taskId", taskId);
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(
			this,
			"/company/task/info/v1",
			param,
			config,
			new Response() {
				@Override
				public void onSuccess(JSONObject data, String code) {
					obj = data.getJSONObject("task");
					if (obj != null) {
						// The label depends on whether the current user owns the task: the owner
						// gets the confirm-completion label and everyone else the plain completion
						// label. finishTask later reads this text to choose its dialog wording.
						if (obj.getJSONObject("owner").getLongValue("userId") == UserService.getUid(TaskInfoActivity.this))
							obj.put("operateName", "确认完成");
						else
							obj.put("operateName", "完成");
						// createTime is replaced by a formatted string, so later reads see text,
						// not a number; initReminder uses the numeric value kept beforehand.
						createTime = obj.getLongValue("createTime");
						obj.put("createTime", TimeUtil.format(createTime, "yyyy-MM-dd HH:mm"));
						// Built after the label and time rewrites, so the view shows the added
						// label and the formatted time.
						vm = new ViewModel(view, obj);
						loading.hideLoading();

						JSONObject param = new JSONObject();
						param.put("taskId", taskId);
						// The delete request gets its own param object holding only the task id.
						Util.initDelete(getView(R.id.delete), obj, "/company/task/delete/v1", param);
						TextView reminder = (TextView)view.findViewById(R.id.reminder);
						initReminder(reminder);
					} else {
						// A response without a task means the task no longer exists; a toast says
						// so and the screen closes.
						Toast.makeText(TaskInfoActivity.this, "任务已被发布人删除", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		);
	}
	
	public void finishTask(View view) {
		String title = "完成后将不可修改, 确定完成任务?";
		// The button's own text picks the dialog wording, so it must match the operateName string
		// set in fillFirstView exactly.
		if ("确认完成".equals(((TextView)view).getText().toString())) {
			title = "确认完成后将不可修改, 确定任务验收完成?";
		}
		DialogUtil.confirm(
			this,
			title,
			new DialogUtil.OnConfirmListener() {
				@Override
				public void onConfirm(boolean b) {
					// Only a true answer sends the update; otherwise nothing is requested.
					if (b) {
						final JSONObject param = new JSONObject();
						param.put("passed", true);
						param.put("taskId", taskId);
						
						RequestConfig config = new RequestConfig();
						config.mask = true;
						Http.request(
							TaskInfoActivity.this,
							"/company/task/update/v1",
							param,
							config,
							new Response() {
								@Override
								public void onSuccess(JSONObject data, String code) {
									// After the update succeeds, the first view is built again
									// through the base class.
									onFirstViewCreate(getFirstView());
								}
							}
						);
					}
				}
			}
		);
	}

	@Override
	public void setDetailData(DetailData detailData) {
		detailData.layout = R.layout.p_task_info_detail;
		
		// Feedback from the detail part is tagged with the app name task and this task's id, and
		// the feedback list is fetched with the same id.
		detailData.feedbackParams.put("appName", "task");
		detailData.feedbackParams.put("appId", taskId);
		detailData.feedbackListApi = "/company/task/feedbackList/v1";
		detailData.feedbackListParams.put("taskId", taskId);
	}
}
