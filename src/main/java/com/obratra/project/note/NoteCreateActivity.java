/*
 * Publishes a project note. Submit hides the keyboard first, and only in the hide callback does it
 * read the title and content from the rich input. An empty title or empty content is rejected with
 * a toast; otherwise the note is posted for the project passed in the starting intent. On success
 * it broadcasts a ListRefresh event over EventBus so listening lists reload, then closes the
 * screen.
 */
package com.obratra.project.note;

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
import com.obratra.app.comp.RichInputView;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 项目手记发布界面
 */
public class NoteCreateActivity extends BaseActivity{
	private static final String tag = NoteCreateActivity.class.getSimpleName();
	
	public static void startActivity(Context context, long projectId) {
		Intent it = new Intent(context, NoteCreateActivity.class);
		it.putExtra("projectId", projectId);
		context.startActivity(it);
	}
	
	private long projectId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_note_create);
		
		projectId = getIntent().getLongExtra("projectId", 0);
	}
	
	public void submit(View button) {
		// Reading the input waits for the keyboard to close, so the whole validation and request
		// run inside onHided rather than directly in submit.
		KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
			public void onHided() {
				RichInputView inputLayout = getView(R.id.content, RichInputView.class);
				
				JSONObject body = new JSONObject();
				body.put("projectId", projectId);
				body.put("title", inputLayout.getTitle());
				body.put("contentArray", inputLayout.getContent());
				
				// 输入有效验证
				if(StringUtil.isEmpty(body.getString("title"))) {
					Toast.makeText(NoteCreateActivity.this, "请填写标题", Toast.LENGTH_SHORT).show();
					return;
				}
				if(body.getJSONArray("contentArray").isEmpty()) {
					Toast.makeText(NoteCreateActivity.this, "请添加项目手记内容", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Logs the request body, pretty-printed, before it is sent.
				Log.d(tag, JSON.toJSONString(body, true));
				
				RequestConfig config = new RequestConfig();
				config.mask = true;
				Http.request(NoteCreateActivity.this, "/project/note/add/v1", body, config, new Response() {
					public void onSuccess(JSONObject object, String tips) {
						// The refresh event is posted before finish, so lists listening for it can
						// reload while this screen closes.
						EventBus.getDefault().post(new EventSystem.ListRefresh());
						
						Toast.makeText(NoteCreateActivity.this, "项目手记发布成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		});
	}
	
}
