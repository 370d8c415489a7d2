/*
 * Detail screen for one check, keyed by the checkId from its intent. Its first view fetches the
 * check, derives display fields (action label, formatted time, numbered item labels) and binds
 * them through a ViewModel. Each item either opens CheckQuestionActivity or toggles its
 * attachments. Feedback for the check is configured in setDetailData. finishCheck confirms with
 * the user, marks the check passed and then rebuilds the first view.
 */
package com.obratra.company.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.valretro.common.anim.Rotate;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JImageView;

public class CheckInfoActivity extends DetailActivity
{
	private static final String tag = "CheckInfoActivity";
	public static void startActivity(Context context,long checkId,boolean jumpToFeedback){
		Intent intent = new Intent(context,CheckInfoActivity.class);
		intent.putExtra("checkId",checkId);
		intent.putExtra("jumpToFeedback",jumpToFeedback);
		context.startActivity(intent);
	}
    
	private long checkId;
	private ViewModel vm;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_check_info);

		checkId = getIntent().getLongExtra("checkId",0);
		initDetail();
		if(getIntent().getBooleanExtra("jumpToFeedback",false)){
			setCurrView(false);
		}
	}
	
	@Override
	public void fillFirstView(final View firstView){
		//展开/收缩
		JEachView checkItemArray = (JEachView)firstView.findViewById(R.id.checkItemArray);
		checkItemArray.setOnItemPartClickListener(new JEachView.OnItemPartClickListener(){
			@Override
			public void onItemPartClick(ViewGroup itemView, View view,
					int index, JSONObject data)
			{
				// A click on the item's JImageView toggles that item's attachment panel; a click
				// on any other part opens the item's question screen by checkItemId.
				if(view instanceof JImageView){
					View attach = itemView.findViewById(R.id.attach);
					if(attach.getVisibility() == View.VISIBLE){
						// Collapsing turns the arrow from 0 to 180 and expanding turns it back
						// from 180 to 0, so the arrow's angle follows the panel state.
						Rotate.rotate(view,0,180,200);
						attach.setVisibility(View.GONE);
					}
					else{
						Rotate.rotate(view,180,0,200);
						attach.setVisibility(View.VISIBLE);
					}
				}
				//打开详情
				else{
					CheckQuestionActivity.startActivity(CheckInfoActivity.this, checkId,data.getLongValue("checkItemId"));
				}
			}
		});
		
		final LoadingLayout loading = (LoadingLayout)firstView.findViewById(R.id.loading);
		loading.showLoading();
		
		JSONObject params = new JSONObject();
		params.put("checkId",checkId);
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(CheckInfoActivity.this, "/company/check/info/v1", params, config,new Response(){
			@Override
			public void onSuccess(JSONObject result, String resultMessage)
			{
				final JSONObject check = result.getJSONObject("check");
				if(check != null){
					final JSONObject owner = check.getJSONObject("owner");
					
					//显示操作按钮名称
					long userId  = owner.getLongValue("userId");
					// The check's owner gets the "confirm passed" label and anyone else gets the
					// "rectification complete" label. finishCheck later reads this label from the
					// clicked button to choose its dialog text.
					String operateName = userId == UserService.getUid(CheckInfoActivity.this)?"确认通过":"整改完成";
					check.put("operateName",operateName);
					
					check.put("createTime",TimeUtil.format(check.getLongValue("createTime"),"yyyy-MM-dd HH:mm"));
					
					int count = check.getJSONArray("checkItemArray").size();
					for(int i =0;i < count;i++){
						JSONObject item = check.getJSONArray("checkItemArray").getJSONObject(i);
						// Labels count from 1: item index 0 shows as 检查情况(1) and index 2 as
						// 检查情况(3).
						item.put("label","检查情况("+(i + 1)+")");
					}

					// Binding runs only after the derived fields are added, so the layout sees
					// operateName, the formatted createTime and the numbered labels.
					vm = new ViewModel(firstView,check);

					loading.hideLoading();
					
					JSONObject params = new JSONObject();
					params.put("checkId",checkId);
					Util.initDelete(getView(R.id.delete), check, "/company/check/delete/v1", params);
				}else{
					Toast.makeText(CheckInfoActivity.this,"检查已被发布人删除",Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	

	@Override
	public void setDetailData(DetailData data){
		data.layout = R.layout.p_check_info_detail;

		// Feedback posted here is tagged with appName check and this checkId, and the feedback
		// list is fetched by checkId.
		data.feedbackParams.put("appName","check");
		data.feedbackParams.put("appId",checkId);
		data.feedbackListApi = "/company/check/feedbackList/v1";
		data.feedbackListParams.put("checkId",this.checkId);
	}

	public void finishCheck(View view)
	{
		// Both labels lead to the same request with passed set to true. Only the confirmation text
		// differs, chosen by comparing the clicked TextView's text with the non-owner label.
		DialogUtil.confirm(CheckInfoActivity.this,"整改完成".equals(((TextView)view).getText().toString())?"整改完成后将不能修改, 确定整改完成?":"整改通过后将不能修改, 确定整改通过?",new DialogUtil.OnConfirmListener(){
			@Override
			public void onConfirm(boolean yes)
			{
				if(yes){
					JSONObject params = new JSONObject();
					params.put("passed",true);
					params.put("checkId",checkId);
					
					RequestConfig config = new RequestConfig();
					config.mask = true;
					Http.request(CheckInfoActivity.this, "/company/check/update/v1", params,config, new Response(){
						@Override
						public void onSuccess(JSONObject result, String resultMessage)
						{
							// Rebuilds the first view through onFirstViewCreate with the current
							// first view, so the check's new state is shown.
							onFirstViewCreate(getFirstView());
						}
					});
				}
			}
		});
	}
}
