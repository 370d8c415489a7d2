/*
 * Form screen for starting a new approval, configured entirely by its launcher's extras: layout,
 * submit endpoint, project and an optional fixed type. onCreate inflates the given layout, points
 * three people pickers at the project member list and shows a one-time guide. It also adds a day
 * counter for the leave form and, on the generic layout with a fixed type, hides the type picker.
 * Because views are looked up without checks, every layout passed in must contain the pickers,
 * guide, attach and form views. submit gathers the form and posts it. On success it broadcasts
 * ListRefresh so open approval lists reload, then closes.
 */
package com.obratra.project.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JDateView;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.app.jview.JSelectView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class ApproveCreateActivity extends BaseActivity
{
	/**
	 * Key of a stored boolean that defaults to true, so the guide shows until closeGuide stores
	 * false. The key is built from the class name, so closing the guide on one form hides it on
	 * every form layout.
	 */
	private static final String CacheKey_Guide = ApproveCreateActivity.class.getName() + ".Guide";

	private static final String tag = ApproveCreateActivity.class.getSimpleName();


	//静
	public static void startActivity(Context context, long projectId, int layout, String api, String approveType)
	{
		Intent intent = new Intent(context, ApproveCreateActivity.class);
		intent.putExtra("projectId", projectId);
		intent.putExtra("layout", layout);
		intent.putExtra("api", api);
		intent.putExtra("approveType", approveType);
		context.startActivity(intent);
	}

	//传
	private long projectId;
	private String api;
	private int layout;
	private String approveType;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		projectId = this.getIntent().getLongExtra("projectId", 0L);
		api = this.getIntent().getStringExtra("api");
		layout = this.getIntent().getIntExtra("layout", 0);
		approveType = this.getIntent().getStringExtra("approveType");

		setContentView(layout);

		// One params object is shared by all three pickers, so each one queries the same project's
		// member list.
		JSONObject params = new JSONObject();
		params.put("projectId", projectId);

		getView(R.id.huiqianList, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);
		getView(R.id.shenpiList, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);
		getView(R.id.chaosongList, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);

		showGuide();

		// The leave form is recognised by its endpoint path, not by its layout.
		if("/project/form/addLeave/v1".equals(api))
		{
			final JDateView qingjiaStartDate = getView(R.id.qingjiaStartDate, JDateView.class);
			final JDateView qingjiaEndDate = getView(R.id.qingjiaEndDate, JDateView.class);

			JDateView.OnDateChangeListener onDateChangeListener = new JDateView.OnDateChangeListener()
			{
				@Override
				public void onChanged()
				{
					long startTime = qingjiaStartDate.getTime();
					long endTime = qingjiaEndDate.getTime();

					// Updates only when both dates are set and the end is after the start;
					// otherwise the field keeps its last value. Example: an end 172,800,000 ms
					// after the start is 2 whole days, plus 1 gives 3, so both end days count.
					// Partial days are truncated: 2.5 days also gives 3.
					if(startTime > 0 && endTime > 0)
					{
						long diff = endTime - startTime;
						if(diff > 0)
						{
							long leaveDay = (diff / 1000 / 60 / 60 / 24) + 1;
							getView(R.id.qingjiaLeaveDay, JLabelEditView.class).setText(leaveDay + "");
						}
					}
				}
			};

			qingjiaStartDate.setOnDateChangeListener(onDateChangeListener);
			qingjiaEndDate.setOnDateChangeListener(onDateChangeListener);
		}
		
		{
			// 设置标题
			if(layout == R.layout.p_approve_create_tongyong)
			{
				JSelectView approveTypeSelectView = getView(R.id.approveType, JSelectView.class);
				// An empty or null type leaves the picker visible for the user; a fixed type fills
				// it, makes it read-only, hides its panel and sets the title to "发起" + type +
				// "审批".
				if( !StringUtil.isEmpty(approveType))
				{
					approveTypeSelectView.setText(approveType);
					approveTypeSelectView.setEditable(false);
					getView(R.id.approveTypePanel).setVisibility(View.GONE);
					getView(R.id.title, TextView.class).setText("发起" + approveType + "审批");
				}
			}
		}
		
		// 新建云文件(用于添加附件)，设置上传时使用的值
		getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
	}

	/**
	 * Reads the stored flag on every call, so it serves both the first display and the refresh
	 * after closeGuide.
	 */
	public void showGuide()
	{
		if(KeyValueUtil.getBoolean(CacheKey_Guide, true))
		{
			getView(R.id.guide).setVisibility(View.VISIBLE);
		}
		else
		{
			getView(R.id.guide).setVisibility(View.GONE);
		}
	}

	//MI:事件|关闭引导
	public void closeGuide(View v)
	{
		KeyValueUtil.put(CacheKey_Guide, false);
		showGuide();
	}

	//MI:事件|提交
	public void submit(View v)
	{
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener()
		{
			@Override
			public void onHided()
			{
				// Form data is read only inside the keyboard-hide callback; a null result means no
				// request is sent.
				JSONObject data = getView(R.id.form, JFormView.class).getFormData();
				if(data != null)
				{
					data.put("projectId", projectId);
					if( !StringUtil.isEmpty(approveType))
					{
						// For fixed-type variants, the type overwrites any "title" value the form
						// collected.
						data.put("title", approveType);
					}

					Log.d(tag, JSON.toJSONString(data, true));

					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(ApproveCreateActivity.this, api, data, config, new Response()
					{
						@Override
						public void onSuccess(JSONObject data, String msg)
						{
							// The event is posted before finish() so ApproveExecutorActivity's
							// handler reloads all its tabs.
							EventBus.getDefault().post(new EventSystem.ListRefresh());
							Toast.makeText(ApproveCreateActivity.this, "审批发起成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
	}

}
