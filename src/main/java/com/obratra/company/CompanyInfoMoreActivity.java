/*
 * Shows one company's details, taken from the companyId extra, and offers actions on it:
 * forwarding it as a card, opening its contacts, projects and members, leaving it, and changing
 * the user's nickname in it. The company info is requested again on every onResume, so coming back
 * from a child screen reloads it. The first successful response stores the company and user
 * objects and creates the ViewModel; after that, the ViewModel being non-null means the view is
 * already bound. updateNickname reads the current nickname from userData, which that load fills
 * in.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ForwardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.core.ViewModel;

public class CompanyInfoMoreActivity extends BaseActivity {
	/**
	 * Null until the first successful company response. Once set, later reloads show no spinner
	 * and onCached returns false.
	 */
	private ViewModel vm;
	/**
	 * Both are replaced on each successful response, from the company and user objects. userData
	 * supplies the prefilled nickname in updateNickname.
	 */
	private JSONObject userData, companyData;
	/**
	 * Read from the launching intent, with 0 when the extra is absent.
	 */
	private long companyId;

	/**
	 * Puts the id into the intent under the companyId key, which onCreate reads back.
	 */
	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, CompanyInfoMoreActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_info_more);
		
		companyId = getIntent().getLongExtra("companyId", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first, so onCreate sends no request of its own.
		getCompanyInfo();
	}
	
	private void getCompanyInfo() {
		final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);

		// The spinner shows only before the first bind; later reloads refresh in place over the
		// bound view.
		if (vm == null) {
			loadingLayout.showLoading();
		}

		JSONObject params = new JSONObject();
		params.put("companyId", companyId);

		RequestConfig config = new RequestConfig();
		// Lets a cached response be offered before the network one; onCached below decides whether
		// it is used.
		config.cache = true;

		Http.request(this, "/company/info/v1", params, config, new Response() {
			@Override
			public boolean onCached(JSONObject response) {
				// cached data is only used until the view has been bound once
				return vm == null;
			}
			
			@Override
			public void onSuccess(JSONObject d, String msg) {
				JSONObject company = d.getJSONObject("company");

				// If the response has no company object, the screen shows a toast and closes
				// instead of binding.
				if (company != null) {
					companyData = company;
					userData = d.getJSONObject("user");
					// Setting vm here switches off both the spinner check and the cached path for
					// later reloads.
					vm = new ViewModel(loadingLayout, d);
					loadingLayout.hideLoading();
				} else {
					Toast.makeText(CompanyInfoMoreActivity.this, "公司已经被创建人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
	public void forwardCompany(View v) {
		// The listener receives the chosen recipients as a JSON array, and the send request starts
		// from there.
		ForwardActivity.startActivity(this, null, new ForwardActivity.Listener() {
			@Override
			public void onSelected(final JSONArray toArray) {
				JSONObject params = new JSONObject();
				// The card is identified by the company id, and the recipient array is sent as
				// received.
				params.put("cardId", companyId);
				params.put("toArray", toArray);

				RequestConfig config = new RequestConfig();
				config.mask = true;

				Http.request(CompanyInfoMoreActivity.this, "/message/sendCompanyCard/v1", params, config, new Response() {
					@Override
					public void onSuccess(JSONObject d, String msg) {
						// Only the first entry of msgArray is read. Its createTime and companyCard
						// fields fill the record saved below.
						JSONObject msgItem = d.getJSONArray("msgArray").getJSONObject(0);
						JSONObject companyCard = msgItem.getJSONObject("companyCard");
						// Saves the sent card locally, with the current user as sender and the
						// recipient array serialized back to JSON.
						BroadcastMsg broadcastMsg = new BroadcastMsg();
						broadcastMsg.userId = UserService.getUid(CompanyInfoMoreActivity.this);
						broadcastMsg.toArrayJson = toArray.toJSONString();
						broadcastMsg.msgType = 10;
						broadcastMsg.time = msgItem.getLongValue("createTime");
						broadcastMsg.companyId = companyCard.getLongValue("companyId");
						broadcastMsg.companyLogo = companyCard.getString("smallLogoUrl");
						broadcastMsg.companyName = companyCard.getString("name");
						broadcastMsg.companyType = companyCard.getString("type");
						broadcastMsg.save();

						Toast.makeText(CompanyInfoMoreActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	public void companyContact(View v) {
		CompanyContactActivity.startActivity(this, companyId);
	}
	
	public void projectList(View v) {
		CompanyProjectListActivity.startActivity(this, companyId);
	}

	public void companyMembers(View v) {
		CompanyUserActivity.startActivity(this, companyId, false);
	}

	public void exitCompany(View v) {
		// The request is sent only when the user confirms; a successful exit closes this screen.
		DialogUtil.confirm(this, "确定要退出公司吗?", new DialogUtil.OnConfirmListener() {
			@Override
			public void onConfirm(boolean isConfirm) {
				if (isConfirm) {
					JSONObject params = new JSONObject();
					params.put("companyId", companyId);

					RequestConfig config = new RequestConfig();
					config.mask = true;

					Http.request(CompanyInfoMoreActivity.this, "/user/company/delete/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject d, String msg) {
							Toast.makeText(CompanyInfoMoreActivity.this, "成功退出公司", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		});
	}
	
	public void updateNickname(View v) {
		// Opens an editor prefilled with the current nickname. The submitted text is saved for the
		// current user within this company.
		PropertySetActivity.startActivity(this, "修改公司昵称", "请输入昵称", userData.getString("nickName"), new PropertySetActivity.Listener() {
			@Override
			public void onSubmited(String content) {
				RequestConfig config = new RequestConfig();
				config.mask = true;

				JSONObject params = new JSONObject();
				params.put("companyId", companyId);
				params.put("nickName", content);
				params.put("userId", UserService.getUid(CompanyInfoMoreActivity.this));

				Http.request(CompanyInfoMoreActivity.this, "/company/user/update/v1", params, config, new Response() {
					@Override
					public void onSuccess(JSONObject d, String msg) {
						Toast.makeText(CompanyInfoMoreActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						// Calls onResume directly to rerun getCompanyInfo. Because vm is already
						// set, no spinner shows and onCached returns false.
						CompanyInfoMoreActivity.this.onResume();
					}
				});
			}
		});
	}
}
