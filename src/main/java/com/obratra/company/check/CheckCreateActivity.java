/*
 * Screen for publishing a new check for one company project. It reads the company and project ids
 * from its launch intent and points both people pickers at server lists filtered by those ids. The
 * form holds one or more question rows. On submit it hides the keyboard, collects the form, adds
 * the two ids and posts the result to the add endpoint; success broadcasts a ListRefresh event and
 * closes the screen.
 */
package com.obratra.company.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class CheckCreateActivity extends BaseActivity
{
	private static final String tag = "CheckCreateActivity";
	
	/**
	 * Ids travel as long extras, and onCreate reads them back with 0 as the default.
	 */
	public static void startActivity(Context context,long companyId,long projectId){
		Intent intent = new Intent(context,CheckCreateActivity.class);
		intent.putExtra("companyId",companyId);
		intent.putExtra("projectId",projectId);
		context.startActivity(intent);
	}
    
	private int projectIndex = 0;

	private long companyId,projectId;
	private JSONArray projectList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_check_create);

		companyId = this.getIntent().getLongExtra("companyId",0);
		projectId = this.getIntent().getLongExtra("projectId",0);
		
		JSONObject params = new JSONObject();
		params.put("companyId",companyId);
		params.put("projectId",projectId);
		
		// Both pickers get the same companyId/projectId params: fuzeren loads from the executor
		// list and chaosong from the relation-user list. Neither picker drops the current user
		// from its choices.
		getView(R.id.fuzeren,JSelectPeopleEditView.class).setPeopleListData("/company/check/executor/list/v1",params);
		getView(R.id.fuzeren,JSelectPeopleEditView.class).setFilterSelf(false);
		
		getView(R.id.chaosong,JSelectPeopleEditView.class).setPeopleListData("/company/relationUser/list/v1",params);
		getView(R.id.chaosong,JSelectPeopleEditView.class).setFilterSelf(false);
		
		// Seeds the form with one question row; passing null is fine because addQuestion never
		// reads its View argument.
		addQuestion(null);
	}
	
	public void addQuestion(View v){
		final LinearLayout questions = getView(R.id.questions,LinearLayout.class);
		
		final View question = ViewUtil.inflate(this,R.layout.p_check_create_question);
		View deleteView = question.findViewById(R.id.delete);
		// The row is stored as the button's tag, so the listener removes exactly the row it sits
		// in.
		deleteView.setTag(question);
		deleteView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				questions.removeView((View)v.getTag());
			}
		});
		
		//如果是第一个,删除按钮隐藏
		if(questions.getChildCount() == 0){
			// Only the row added into an empty container hides its delete button, so that first
			// row can never be removed and the form always keeps at least one question.
			deleteView.setVisibility(View.GONE);
		}
		
		final JAttachEditView attach = (JAttachEditView)question.findViewById(R.id.attach);
		attach.setCloudFileInfo(true, companyId);
		
		ViewUtil.addView(questions,question,true,false,14,0,0,0);
	}

	public void submit(View v)
	{
		// All the work happens inside the callback, so nothing is read or sent until KeyboardUtil
		// reports the keyboard hidden.
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener(){
			@Override
			public void onHided()
			{
				final JSONObject create = getView(R.id.form,JFormView.class).getFormData();
				// A null form result ends the submit without any request.
				if (create == null) return;
				create.put("companyId",companyId);
				create.put("projectId",projectId);
				
				Log.d(tag, JSON.toJSONString(create,true));
				
				RequestConfig config = new RequestConfig();
				config.mask = true;
				Http.request(CheckCreateActivity.this, "/company/check/add/v1", create, config, new Response(){
					@Override
					public void onSuccess(JSONObject result, String resultMessage)
					{
						// CheckListActivity listens for ListRefresh and reloads all its pages, so
						// the new check appears there.
						EventBus.getDefault().post(new EventSystem.ListRefresh());
						Toast.makeText(CheckCreateActivity.this,"检查发布成功",Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
    }
}
