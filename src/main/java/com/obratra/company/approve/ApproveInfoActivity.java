/*
 * Shows one approval form with its process steps and feedback, and lets the user approve, reject
 * or delete it. onCreate reads the form id and sets up the detail screen. fillFirstView then
 * fetches the form, adds display flags and formatted times, and binds it to the view.
 * setDetailData tells the detail base which layout and endpoints to use for feedback. Approving or
 * rejecting asks for confirmation, posts the result and closes the screen on success.
 */
package com.obratra.company.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class ApproveInfoActivity extends DetailActivity {

	private long approveId;

	/**
	 * approveId is sent to the server as formId; jumpToFeedback makes onCreate call
	 * setCurrView(false) after the detail setup.
	 */
	public static void startActivity(Context context, long approveId, boolean jumpToFeedback) {
		Intent intent = new Intent(context, ApproveInfoActivity.class);
		intent.putExtra("approveId", approveId);
		intent.putExtra("jumpToFeedback", jumpToFeedback);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_approve_info);

		// 获取参数
		this.approveId = getIntent().getLongExtra("approveId", 0);

		// 初始化
		initDetail();

		// 跳转到反馈栏
		boolean jumpToFeedback = getIntent().getBooleanExtra("jumpToFeedback", false);
		if (jumpToFeedback) {
			setCurrView(false);
		}
	}

	@Override
	public void fillFirstView(final View view) {
		final LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loading);
		loadingLayout.showLoading();

		JSONObject params = new JSONObject();
		params.put("formId", approveId);
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(this, "/company/form/info/v1", params, config, new Response() {
			@Override
			public void onSuccess(JSONObject data, String message) {

				JSONObject form = data.getJSONObject("form");
				if (form != null) {
					// hasMore is true when there are more than three feedback entries, for example
					// four.
					form.put("hasMore", form.getJSONArray("feedbackArray").size() > 3);
					form.put("createTime", TimeUtil.format(form.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
					form.put("hasHuiQian", !form.getJSONArray("parallelProcessArray").isEmpty());
					form.put("hasShenPi", !form.getJSONArray("processArray").isEmpty());
					// The form type string itself becomes a key set to true, so a form of type
					// leave gains leave: true.
					form.put(form.getString("type"), true);
					// Exactly one of canOperate and canFeedback is set: operating needs an
					// unfinished form with operation true, and every other form gets feedback.
					if (!form.getBooleanValue("finished") && form.getBooleanValue("operation")) {
						form.put("canOperate", true);
					} else {
						form.put("canFeedback", true);
					}

					// 给每个进程加标签，界面适配
					JSONArray array = form.getJSONArray("processArray");
					for (int i = 0; i < array.size(); i++) {
						JSONObject item = array.getJSONObject(i);
						// Times of 0 or less become an empty string instead of a formatted date.
						if (item.getLongValue("operateTime") > 0) {
							item.put("operateTime", TimeUtil.format(item.getLongValue("operateTime"), "MM-dd HH:mm"));
						} else {
							item.put("operateTime", "");
						}
						// Every step gets both connector lines, then the first loses its top and
						// the last its bottom; with three steps the middle keeps both, and a
						// single step ends with neither.
						item.put("topLine", true);
						item.put("bottomLine", true);
						if (i == 0) {
							item.put("topLine", false);
						}
					}
					if (!array.isEmpty()) {
						array.getJSONObject(array.size() - 1).put("bottomLine", false);
					}

					// Binding happens only after all flags are added, since the view is built from
					// this same object.
					new ViewModel(view, form);
					loadingLayout.hideLoading();

					// 初始化删除按钮
					JSONObject params = new JSONObject();
					params.put("formId", approveId);
					// The delete button gets the loaded form and a separate params object with the
					// same form id.
					Util.initDelete(getView(R.id.delete), form, "/company/form/delete/v1", params);
				} else { // 单据被删除
					// A response without a form shows a toast and closes the screen instead of
					// binding anything.
					Toast.makeText(ApproveInfoActivity.this, "单据已被发起人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	public void agree(View v) {
		approve("passed");
	}

	public void disagree(View v) {
		approve("failed");
	}

	private void approve(final String result) {
		// result is passed or failed; nothing is sent unless the dialog is confirmed, and the
		// screen closes only once the server accepts the result.
		DialogUtil.confirm(this, "确定要" + (result.equals("passed") ? "同意" : "拒绝") + "该单据吗?", new DialogUtil.OnConfirmListener() {
			@Override
			public void onConfirm(boolean confirm) {
				if (confirm) {
					JSONObject params = new JSONObject();
					params.put("formId", approveId);
					params.put("result", result);
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(ApproveInfoActivity.this, "/company/form/operate/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject data, String message) {
							Toast.makeText(ApproveInfoActivity.this, "审批成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
	}

	@Override
	public void setDetailData(DetailData d) {
		// Feedback posts are tagged with app name form and this form id, and the feedback list is
		// loaded from the form endpoint by formId.
		d.layout = R.layout.p_approve_info_detail;
		// 获取反馈参数
		d.feedbackParams.put("appName", "form");
		d.feedbackParams.put("appId", approveId);
		// 获取反馈列表参数
		d.feedbackListApi = "/company/form/feedbackList/v1";
		d.feedbackListParams.put("formId", approveId);
	}

}
