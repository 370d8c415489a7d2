/*
 * Detail screen for one item of a check, keyed by the checkId and checkItemId from its intent. Its
 * first view loads the item from the check item info endpoint and binds it through a ViewModel. If
 * the item is gone, the screen shows a notice and closes. Feedback is tagged with the item's id.
 */
package com.obratra.company.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.core.ViewModel;

public class CheckQuestionActivity extends DetailActivity
{
	public static void startActivity(Context context,long checkId,long checkItemId){
		Intent intent = new Intent(context,CheckQuestionActivity.class);
		intent.putExtra("checkId",checkId);
		intent.putExtra("checkItemId",checkItemId);
		context.startActivity(intent);
	}
	
	private long checkId,checkItemId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reuses the check detail layout; only the detail part differs, and setDetailData sets it.
		setContentView(R.layout.p_check_info);

		checkId = getIntent().getLongExtra("checkId",0);
		checkItemId = getIntent().getLongExtra("checkItemId",0);
		
		initDetail();
	}
	
	@Override
	public void fillFirstView(final View firstView){
		final LoadingLayout loading = (LoadingLayout)firstView.findViewById(R.id.loading);
		loading.showLoading();
		
		JSONObject params = new JSONObject();
		params.put("checkId",checkId);
		params.put("checkItemId",checkItemId);
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(CheckQuestionActivity.this, "/company/checkItem/info/v1", params, config,new Response(){
			@Override
			public void onSuccess(JSONObject result, String resultMessage)
			{
				final JSONObject checkItem = result.getJSONObject("checkItem");
				if (checkItem != null){
					// The ViewModel is not kept, because binding the item into firstView is its
					// only use here.
					new ViewModel(firstView,checkItem);
					loading.hideLoading();
				}else{
					Toast.makeText(CheckQuestionActivity.this,"检查已被发布人删除",Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	
	@Override
	public void setDetailData(DetailData data){
		data.layout = R.layout.p_check_question_detail;

		// Feedback is posted under appName check_item with the item id as appId, while the
		// feedback list request sends both the check id and the item id.
		data.feedbackParams.put("appName","check_item");
		data.feedbackParams.put("appId",checkItemId);
		data.feedbackListApi = "/company/checkItem/feedbackList/v1";
		data.feedbackListParams.put("checkId",checkId);
		data.feedbackListParams.put("checkItemId",checkItemId);
	}
}
