/*
 * Follows a successful company creation and works only with the company id it receives in its
 * intent. On start, a background task renders a QR code for the company card and shows it if
 * encoding succeeds. Share and SMS invites both ask the server for a new invite, build its URL and
 * hand it to the share sheet or to an SMS draft. A friend invite sends the company card as a
 * message to each user picked in the people selector. Finishing can first ask the server to create
 * a group for the company.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.WriterException;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.util.ShareUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;
import com.galtevik.util.QRCodeUtil;

import java.util.List;

public class CompanyCreateSuccessActivity extends BaseActivity {

	/**
	 * Read once from the intent; it is 0 when the extra is absent, and that 0 is then sent with
	 * every request.
	 */
	private long companyId;
	
	
	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, CompanyCreateSuccessActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.company_create_success);
		
		companyId = getIntent().getLongExtra("companyId", 0);
		
		TaskUtil.execute(this, null, new TaskUtil.TaskListener() {
			
			@Override
			public Object doInBackground(TaskUtil.CommonTask task) {
				try {
					// Converting 200 dp to pixels keeps the QR image the same physical size across
					// screen densities.
					int size = PixUtil.dip2px(CompanyCreateSuccessActivity.this, 200);
					return QRCodeUtil.createQRImage(Constants.getCompanyCardQRcode(companyId), size, size);
				} catch (WriterException e) {
					// An encoding failure returns null, so onPostExecute leaves the QR view empty.
					return null;
				}
			}
			
			public void onPostExecute(Object qrcodeImage) {
				if (qrcodeImage != null) {
					((ImageView)findViewById(R.id.qrcode)).setImageBitmap((Bitmap)qrcodeImage);
				}
			}
			
		});
	}
	
	
	
	public void shareInvite(View view) {
		JSONObject request = new JSONObject();
		request.put("companyId", companyId);
		
		RequestConfig config = new RequestConfig();
		config.mask = true;
		Http.request(this, "/company/invite/add/v1", request, config, new Response() {
			public void onSuccess(JSONObject response, String source) {
				JSONObject invite = response.getJSONObject("invite");
				// A response without an invite object ends the tap silently, with no share sheet.
				if (invite != null) {
					String title = invite.getString("title");
					String content = invite.getString("content");
					// Every tap asks the server for a fresh invite, so repeated shares carry
					// different invite ids.
					String url = Constants.getCompanyInviteUrl(invite.getLongValue("inviteId"));
					ShareUtil.share(CompanyCreateSuccessActivity.this, title, content, url);
				}
			}
		});
	}
	
	
	public void friendInvite(View view) {
		SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
			
			@Override
			public void onSelected(List<SelectPeopleActivity.PeopleItem> list) {
				
				JSONArray array = new JSONArray();
				// Each picked user becomes one recipient entry marked as not a group; an empty
				// selection still sends a request with an empty array.
				for (SelectPeopleActivity.PeopleItem item : list) {
					JSONObject to = new JSONObject();
					to.put("group", false);
					to.put("toId", item.userId);
					array.add(to);
				}
				
				JSONObject request = new JSONObject();
				// The company id is sent under the key "cardId" here, not "companyId".
				request.put("cardId", companyId);
				request.put("toArray", array);
				
				RequestConfig config = new RequestConfig();
				config.mask = true;
				Http.request(CompanyCreateSuccessActivity.this, "/message/sendCompanyCard/v1", request, config, new Response() {
					public void onSuccess(JSONObject response, String source) {
						Toast.makeText(CompanyCreateSuccessActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
					}
				});
				
			}
		});
	}
	
	
	public void smsInvite(View view) {
		JSONObject request = new JSONObject();
		request.put("companyId", companyId);
		
		RequestConfig config = new RequestConfig();
		config.mask = true;
		Http.request(this, "/company/invite/add/v1", request, config, new Response() {
			public void onSuccess(JSONObject response, String source) {
				JSONObject invite = response.getJSONObject("invite");
				if (invite != null) {
					String url = Constants.getCompanyInviteUrl(invite.getLongValue("inviteId"));
					String message = "我邀请你加入工程派公司 " + url;
					// No phone number is passed, and the message is the fixed invite text followed
					// by the URL.
					MobileUtil.openSms(CompanyCreateSuccessActivity.this, null, message);
				}
			}
		});
	}
	
	
	public void autoCreateGroup(View view) {
		CheckBox autoCreateGroup = getView(R.id.autoCreateGroup, CheckBox.class);
		// Lets a tap on the row flip the checkbox as well.
		autoCreateGroup.toggle();
	}
	
	
	public void finish(View view) {
		CheckBox autoCreateGroup = getView(R.id.autoCreateGroup, CheckBox.class);
		// When the box is checked, the screen closes only after the group request succeeds; if it
		// fails, the screen stays open.
		if (autoCreateGroup.isChecked()) {
			JSONObject request = new JSONObject();
			request.put("companyId", companyId);
			
			RequestConfig config = new RequestConfig();
			config.mask = true;
			Http.request(this, "/company/group/add/v1", request, config, new Response() {
				public void onSuccess(JSONObject response, String source) {
					finish();
				}
			});
		} else {
			finish();
		}
	}

}
