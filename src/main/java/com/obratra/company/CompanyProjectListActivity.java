/*
 * Lists one company's projects, taken from the companyId extra, and lets the user add projects or
 * view them on a map. getData reloads on every resume and on pull-to-refresh, replacing each
 * project's user count with a display label. addProject offers two routes: scanning a QR code once
 * the camera permission is granted, or picking from existing projects in the web app. An empty
 * list sends both openMap and an empty server result to the add-project prompt.
 */
package com.obratra.company;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.hugo.android.scanner.CaptureActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.webapp.Webapp;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

public class CompanyProjectListActivity extends BaseActivity {
	/**
	 * Tag for the scan-result log line.
	 */
	protected static final String tag = CompanyProjectListActivity.class.getName();
	private long companyId;
	private JSwipeListView list;
	
	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, CompanyProjectListActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyId = getIntent().getLongExtra("companyId", 0);
		setContentView(R.layout.company_project_list);
		
		list = getView(R.id.list, JSwipeListView.class);
		list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
			@Override
			public void onItemClick(View v, JSONObject data, int position) {
				// A tap opens the project's web page with both the company id and the item's
				// projectId.
				Webapp.openCompanyProjectInfo(CompanyProjectListActivity.this, companyId, data.getLongValue("projectId"));
			}
			
			@Override
			public void onPullRefresh() {
				getData(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		getData(false);
	}

	public void openMap(View v) {
		// The map is built from the loaded items, so an empty list offers to add a project
		// instead. Declining does nothing.
		if (list.getAdapter().getData().isEmpty()) {
			DialogUtil.confirm(CompanyProjectListActivity.this, "该公司还没有项目是否立即添加项目?", new DialogUtil.OnConfirmListener() {
				@Override
				public void onConfirm(boolean isConfirm) {
					if (isConfirm) {
						addProject(null);
					}
				}
			});
		} else {
			CompanyProjectMapActivity.startActivity(this, list.getAdapter().getData());
		}
	}

	public void addProject(View v) {
		// which is the option index: 0 starts the QR scan and 1 opens the existing-project picker.
		DialogUtil.list(this, "添加项目", new String[] {"面对面扫描项目二维码", "从已有项目中选择"}, new DialogUtil.OnListSelectListener() {
			@Override
			public void onSelect(int which, String item) {
				switch(which) {
				case 0:
					// The scanner starts only after the camera permission is granted.
					needPermissions(new PermissionListener() {
						@Override
						public void onPermissionSuccess() {
							// The result listener is registered before the scanner launches, so
							// the returned intent reaches it. 100 is the request code passed to
							// the scanner.
							prepareActivityResult(new ActivityResultListener() {
								@Override
								public void onActivityResult(Intent data) {
									String result = CaptureActivity.getResultQRCode(data);
									Uri uri = Uri.parse(result);
									String scheme = uri.getScheme();
									String host = uri.getHost();
									Log.d(tag, "result = " + result + ", scheme = " + scheme + ", host = " + host);
	
									// only the app's own project QR codes are accepted
									if ("obratra".equals(scheme)) {
										switch(host) {
										case "projectinfo":
											long projectId = Long.parseLong(uri.getQueryParameter("projectId"));
											Webapp.openCompanyAddProject(CompanyProjectListActivity.this, companyId, projectId);
											break;
										
										default:
											Toast.makeText(CompanyProjectListActivity.this, "无效项目二维码", Toast.LENGTH_SHORT).show();
										}
									}
									
									// Web links get the same toast. A code with any other scheme
									// produces no response at all.
									if ("http".equals(scheme) || "https".equals(scheme)) {
										Toast.makeText(CompanyProjectListActivity.this, "无效项目二维码", Toast.LENGTH_SHORT).show();
									}
								}
							});
							
							CaptureActivity.startActivityForResult(CompanyProjectListActivity.this , 100);
						}
					}, Manifest.permission.CAMERA);
					break;
					
				case 1:
					Webapp.openCompanyAddProjectList(CompanyProjectListActivity.this, companyId);
					break;
				}
			}
		});
	}

	/**
	 * immediatelyClear is true for pull-to-refresh and empties the list before the request. On
	 * resume, old items stay until a successful response clears them.
	 */
	private void getData(final boolean immediatelyClear) {
		list.showLoading();
		
		if (immediatelyClear) {
			list.getAdapter().clear(true);
		}
		
		JSONObject params = new JSONObject();
		params.put("companyId", companyId);
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		config.setLoadingView(list);
		
		Http.request(this, "/company/project/list/v1", params, config, new Response() {
			@Override
			public void onSuccess(JSONObject d, String msg) {
				if (!immediatelyClear) {
					list.getAdapter().clear(false);
				}
				
				JSONArray projectList = d.getJSONArray("projectList");
				for (int i=0; i<projectList.size(); i++) {
					JSONObject project = projectList.getJSONObject(i);
					// Overwrites the numeric count with a label string before the item is parsed.
					// A count of 5 becomes the label text with 5 inside, so the item no longer
					// holds the number.
					int userCount = project.getIntValue("projectUserCount");
					project.put("projectUserCount", "我公司人员: "+userCount+"人");
					list.getAdapter().addItem(list.parse(project, R.layout.company_project_list_item), false);
				}
				list.getAdapter().notifyDataSetChanged();
				list.hideLoading();

				// Like openMap, an empty result prompts the user to add a project. Declining
				// leaves the empty list on screen.
				if (projectList.isEmpty()) {
					DialogUtil.confirm(CompanyProjectListActivity.this, "该公司还没有项目是否立即添加项目?", new DialogUtil.OnConfirmListener() {
						@Override
						public void onConfirm(boolean isConfirm) {
							if (isConfirm) {
								addProject(null);
							}
						}
					});
				}
			}
		});
	}
}
