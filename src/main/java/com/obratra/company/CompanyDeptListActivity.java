/*
 * Lists one company's departments and lets the user add, rename and delete them. Each change is a
 * masked request, and on success getData(true) empties the list and loads it again. The server
 * sends the departments as a plain array of names. Each name is wrapped in an object under "name"
 * and bound to the item layout. A department is identified only by its name: a rename sends the
 * old and new names, and a delete sends the name.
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
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

public class CompanyDeptListActivity extends BaseActivity {

	static protected final String tag = CompanyDeptListActivity.class.getName();
	
	public static void startActivity(Context context, long companyId) {
		Intent intent = new Intent(context, CompanyDeptListActivity.class);
		intent.putExtra("companyId", companyId);
		context.startActivity(intent);
	}
	
	
	
	/**
	 * Read from the intent in onCreate; it is 0 if the extra is absent.
	 */
	private long companyId;
	private JSwipeListView list;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		companyId = getIntent().getLongExtra("companyId", 0);
		
		setContentView(R.layout.company_dept_list);
		
		list = getView(R.id.list, JSwipeListView.class);
		// Pull-to-refresh reloads with an immediate clear, a long press opens the edit menu, and a
		// plain click does nothing.
		list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
			
			@Override
			public void onPullRefresh() {
				getData(true);
			}
			
			@Override
			public void onItemLongClick(View v, final JSONObject item, int position) {
				DialogUtil.list(CompanyDeptListActivity.this, "选择操作", new String[] {"修改部门", "删除部门"}, new DialogUtil.OnListSelectListener() {
					
					@Override
					public void onSelect(int position, String item2) {
						// The switch matches on the menu label text, so each case label must
						// exactly equal its entry in the array above.
						switch (item2) {
						case "修改部门" :
							// The input dialog is prefilled with the current name, and the item
							// captured here supplies the old name for the request.
							DialogUtil.input(CompanyDeptListActivity.this, null, item.getString("name"), new DialogUtil.OnInputListener() {
								
								@Override
								public void onInput(String value) {
									JSONObject request = new JSONObject();
									request.put("companyId", companyId);
									request.put("oldName", item.getString("name"));
									request.put("newName", value);
									
									RequestConfig config = new RequestConfig();
									config.mask = true;
									Http.request(CompanyDeptListActivity.this, "/company/department/update/v1", request, config, new Response() {
										public void onSuccess(JSONObject response, String source) {
											Toast.makeText(CompanyDeptListActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
											getData(true);
										}
									});
								}
							});
							break;
							
						case "删除部门" :
							DialogUtil.confirm(CompanyDeptListActivity.this, "确定要删除部门吗?", new DialogUtil.OnConfirmListener() {
								
								@Override
								public void onConfirm(boolean ok) {
									// A cancelled confirm sends nothing.
									if (ok) {
										JSONObject request = new JSONObject();
										request.put("companyId", companyId);
										request.put("name", item.getString("name"));
										
										RequestConfig config = new RequestConfig();
										config.mask = true;
										Http.request(CompanyDeptListActivity.this, "/company/department/delete/v1", request, config, new Response() {
											public void onSuccess(JSONObject response, String source) {
												Toast.makeText(CompanyDeptListActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
												getData(true);
											}
										});
									}
								}
							});
							break;
						}
					}
				});
			}
			
			@Override
			public void onItemClick(View v, JSONObject item, int position) {
				
			}
			
		});
		
		// The first load skips the immediate clear; the list starts empty, so nothing visible is
		// lost.
		getData(false);
	}
	
	
	public void create(View view) {
		DialogUtil.input(this, "请输入部门名称", null, new DialogUtil.OnInputListener() {
			
			@Override
			public void onInput(String name) {
				JSONObject request = new JSONObject();
				request.put("companyId", companyId);
				request.put("name", name);
				
				RequestConfig config = new RequestConfig();
				config.mask = true;
				Http.request(CompanyDeptListActivity.this, "/company/department/add/v1", request, config, new Response() {
					public void onSuccess(JSONObject response, String source) {
						Toast.makeText(CompanyDeptListActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
						getData(true);
					}
				});
			}
		});
	}
	
	
	
	
	
	/**
	 * With immediatelyClear true the list is emptied before the request is sent; with false the
	 * old rows stay until the response arrives and replaces them.
	 */
	private void getData(final boolean immediatelyClear) {
		list.showLoading();
		if (immediatelyClear) {
			list.getAdapter().clear(true);
		}
		
		JSONObject request = new JSONObject();
		request.put("companyId", companyId);
		
		RequestConfig config = new RequestConfig();
		// Caching is turned on for this listing request, and the list itself is given as its
		// loading view.
		config.cache = true;
		config.setLoadingView(list);
		Http.request(this, "/company/department/list/v1", request, config, new Response() {
			public void onSuccess(JSONObject response, String source) {
				// without an immediate clear, old items stay visible until the new data arrives
				if (immediatelyClear == false) {
					list.getAdapter().clear(false);
				}
				
				JSONArray array = response.getJSONArray("departmentArray");
				for (int i = 0; i < array.size(); i++) {
					JSONObject item = new JSONObject();
					item.put("name", array.getString(i));
					// Items are added without a per-item refresh, and the adapter is notified once
					// after the loop, so a list of n names causes one redraw rather than n.
					list.getAdapter().addItem(list.parse(item, R.layout.company_dept_list_item), false);
				}
				list.getAdapter().notifyDataSetChanged();
				
				list.hideLoading();
			}
		});
	}

}
