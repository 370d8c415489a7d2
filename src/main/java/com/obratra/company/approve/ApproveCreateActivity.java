/*
 * Builds an approval request from a form layout chosen by the caller and posts it to an endpoint
 * also chosen by the caller. onCreate reads the company id, layout, endpoint and optional approval
 * type from the intent, then sets up the people pickers, plus the leave-day calculator and the
 * fixed-type header where they apply. submit hides the keyboard, collects the form data and sends
 * it. On success it broadcasts a ListRefresh event before closing.
 */
package com.obratra.company.approve;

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
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class ApproveCreateActivity extends BaseActivity {

	private static final String tag = "ApproveCreateActivity";
	private long companyId;
	private int layout;
	private String api;
	private String approveType;

	/**
	 * layout is a layout resource id and api an endpoint path; approveType may be null, in which
	 * case the user picks the type and no title is forced on submit.
	 */
	public static void startActivity(Context context, long companyId, int layout, String api, String approveType) {
		Intent intent = new Intent(context, ApproveCreateActivity.class);
		intent.putExtra("companyId", companyId);
		intent.putExtra("layout", layout);
		intent.putExtra("api", api);
		intent.putExtra("approveType", approveType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.companyId = getIntent().getLongExtra("companyId", 0);
		this.layout = getIntent().getIntExtra("layout", 0);
		this.api = getIntent().getStringExtra("api");
		this.approveType = getIntent().getStringExtra("approveType");
		// The layout extra must be read before this call because the content view itself comes
		// from the caller.
		setContentView(layout);

        // list 根据公司 id 查找用户
		JSONObject params = new JSONObject();
		// One params object, holding only the company id, feeds all three people pickers, which
		// load the company's users from the same endpoint.
		params.put("companyId", companyId);
		getView(R.id.huiqianList, JSelectPeopleEditView.class).setPeopleListData("/company/user/list/v1", params);
		getView(R.id.shenpiList, JSelectPeopleEditView.class).setPeopleListData("/company/user/list/v1", params);
		getView(R.id.chaosongList, JSelectPeopleEditView.class).setPeopleListData("/company/user/list/v1", params);

		// 请假类型
		if ("/company/form/addLeave/v1".equals(api)) {
			final JDateView qingjiaStartDate = getView(R.id.qingjiaStartDate, JDateView.class);
			final JDateView qingjiaEndDate = getView(R.id.qingjiaEndDate, JDateView.class);
			JDateView.OnDateChangeListener listener = new JDateView.OnDateChangeListener() {
				@Override
				public void onChanged() {
					long startTime = qingjiaStartDate.getTime();
					long endTime = qingjiaEndDate.getTime();
					if (startTime > 0 && endTime > 0) {
						// Inclusive day count from millisecond times: start and end 24 hours apart
						// gives 86,400,000 ms, so 1 + 1 = 2 days; leftover hours are truncated, so
						// 36 hours also gives 2. Equal or reversed dates leave the label
						// unchanged.
						long time = endTime - startTime;
						if (time > 0) {
							long days = time / 1000 / 60 / 60 / 24 + 1;
							getView(R.id.qingjiaLeaveDay, JLabelEditView.class).setText("" + days);
						}
					}
				}
			};
			// The same listener is attached to both pickers, so changing either date recomputes
			// the count.
			qingjiaStartDate.setOnDateChangeListener(listener);
			qingjiaEndDate.setOnDateChangeListener(listener);
		}

		// 通用才有的功能
		if (layout == R.layout.p_approve_create_tongyong) {

			// 审批类型：方案、合同、文件、工程量、工程联系单
			JSelectView approveTypeView = getView(R.id.approveType, JSelectView.class);
			// With a fixed type the selector is filled and locked, its panel hidden and the title
			// built from the type; the type is sent again as the title on submit.
			if (!StringUtil.isEmpty(approveType)) {
				approveTypeView.setText(approveType);
				approveTypeView.setEditable(false);
				getView(R.id.approveTypePanel).setVisibility(View.GONE);
				getView(R.id.title, TextView.class).setText("发起" + approveType + "审批");
			}

		}

		// 附件可选择云文件
		getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(true, companyId);
	}

	public void submit(View v) {
		// The form is read only after the keyboard has been hidden, inside this callback.
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			public void onHided() {
				JFormView form = getView(R.id.form, JFormView.class);
				JSONObject params = form.getFormData();
				// A null result from getFormData sends nothing, so the user stays on the form.
				if (params != null) {
					params.put("companyId", companyId);
					if (!StringUtil.isEmpty(approveType)) {
						// Overwrites any title from the form with the fixed approval type.
						params.put("title", approveType);
					}
					Log.d(tag, JSON.toJSONString(params, true));
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(ApproveCreateActivity.this, api, params, config, new Response() {
						@Override
						public void onSuccess(JSONObject data, String message) {
							// ApproveExecutorActivity listens for this event and reloads each of
							// its list pages; the screen closes only on success.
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
