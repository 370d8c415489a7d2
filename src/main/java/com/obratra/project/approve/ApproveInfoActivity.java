/*
 * Detail screen for one approval form, built on DetailActivity. fillFirstView loads the form,
 * derives display flags and step-line flags, binds the result to the first view and wires the
 * delete button. setDetailData points the feedback section at the form's feedback endpoints. agree
 * and disagree ask for confirmation, send the decision and close the screen. approveId is set
 * before initDetail(), and both overrides read it.
 */
package com.obratra.project.approve;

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

public class ApproveInfoActivity extends DetailActivity
{
	public static void startActivity(Context context, long approveId, boolean jumpToFeedback)
	{
		Intent intent = new Intent(context, ApproveInfoActivity.class);
		intent.putExtra("approveId", approveId);
		intent.putExtra("jumpToFeedback", jumpToFeedback);
		context.startActivity(intent);
	}

	//传
	private long approveId;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p_approve_info);
		approveId = this.getIntent().getLongExtra("approveId", 0L);

		initDetail();

		boolean jumpToFeedback = getIntent().getBooleanExtra("jumpToFeedback", false);
		// Only when the launcher asked for the feedback view is setCurrView(false) called, after
		// the detail setup.
		if(jumpToFeedback)
		{
			setCurrView(false);
		}
	}

	//MI:事件|同意
	public void agree(View v)
	{
		approve("passed");
	}

	//MI:事件|拒绝
	public void disagree(View v)
	{
		approve("failed");
	}


	/**
	 * result is "passed" or "failed"; any value other than "passed" gets the reject wording, and
	 * the request is sent only after the user confirms.
	 */
	private void approve(final String result)
	{
		String content = "确定要" + (result.equals("passed") ? "同意" : "拒绝") + "该单据吗?";

		DialogUtil.confirm(this, content, new DialogUtil.OnConfirmListener()
		{
			@Override
			public void onConfirm(boolean confirmed)
			{
				if(confirmed)
				{
					JSONObject params = new JSONObject();
					params.put("formId", approveId);
					params.put("result", result);

					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(ApproveInfoActivity.this, "/project/form/operate/v1", params, config, new Response()
					{
						@Override
						public void onSuccess(JSONObject data, String msg)
						{
							Toast.makeText(ApproveInfoActivity.this, "审批成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
	}


	//////////////////////////////// 重写方法 ////////////////////////////////

	@Override
	public void fillFirstView(View firstView)
	{
		final LoadingLayout loading = (LoadingLayout) firstView.findViewById(R.id.loading);
		loading.showLoading();

		JSONObject params = new JSONObject();
		params.put("formId", approveId);

		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(this, "/project/form/info/v1", params, config, new Response()
		{
			@Override
			public void onSuccess(JSONObject data, String msg)
			{
				JSONObject object = data.getJSONObject("object");
				if(object != null)
				{
					// hasMore is true only with more than 3 feedback entries; the two has flags
					// say whether each process list has any step.
					object.put("hasMore", object.getJSONArray("feedbackArray").size() > 3);
					object.put("hasHuiQian", !object.getJSONArray("parallelProcessArray").isEmpty());
					object.put("hasShenPi", !object.getJSONArray("processArray").isEmpty());
					object.put("createTime", TimeUtil.format(object.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));

					// 标识审批类型
					object.put(object.getString("type"), true);

					// Exactly one of canOperate and canFeedback is set: operate only for an
					// unfinished form that the server marks as operable by this user, feedback
					// otherwise.
					if(object.getBooleanValue("finished") == false && object.getBooleanValue("operation") == true)
					{//操作审批
						object.put("canOperate", true);
					}
					else
					{
						object.put("canFeedback", true);
					}

					// 处理流程线的位置问题
					JSONArray processArray = object.getJSONArray("processArray");

					for(int i = 0; i < processArray.size(); i++)
					{
						JSONObject process = processArray.getJSONObject(i);

						// A missing or zero operateTime becomes an empty string, so the step shows
						// no time.
						if(process.getLongValue("operateTime") > 0)

						{
							process.put("operateTime", TimeUtil.format(process.getLongValue("operateTime"), "MM-dd HH:mm"));
						}
						else
						{
							process.put("operateTime", "");
						}

						// Each step gets connector lines above and below; the first step loses its
						// top line and the last step loses its bottom line. With 3 steps the
						// top/bottom flags are false/true, true/true and true/false, and a single
						// step has neither line.
						process.put("topLine", true);
						process.put("bottomLine", true);

						if(i == 0)
						{
							process.put("topLine", false);
						}
					}

					if( !processArray.isEmpty())
					{
						processArray.getJSONObject(processArray.size() - 1).put("bottomLine", false);
					}

					// Binds the prepared object to the first view; the loading view is hidden only
					// after binding.
					new ViewModel(firstView, object);
					loading.hideLoading();

					// 删除按钮
					JSONObject removeParams = new JSONObject();
					removeParams.put("formId", approveId);
					Util.initDelete(getView(R.id.delete), object, "/project/form/delete/v1", removeParams);
				}
				else
				{
					// A null object in a successful reply is treated as a form deleted by its
					// creator, so the screen shows a notice and closes.
					Toast.makeText(ApproveInfoActivity.this, "单据已被发起人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	@Override
	public void setDetailData(DetailActivity.DetailData data)
	{
		// Feedback is posted with appName "form" and the form id, and listed from the form
		// feedback endpoint by formId.
		data.layout = R.layout.p_approve_info_detail;

		data.feedbackParams.put("appName", "form");
		data.feedbackParams.put("appId", approveId);
		data.feedbackListApi = "/project/form/feedbackList/v1";
		data.feedbackListParams.put("formId", approveId);
	}
}
