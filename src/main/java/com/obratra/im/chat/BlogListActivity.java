/*
 * Shows one blog's messages as a list fetched from the server, opens a row's content URL on tap,
 * and switches to a multi-select mode on long press. Each row is a JSON object whose flags
 * ("selected", "mul", "hasTitle", "hasBanner", "canClick") drive the item layout, and
 * setSelectMode rewrites these flags on every row before refreshing. In select mode, clear deletes
 * the selected rows' appId values; otherwise it deletes by blogId. Both paths reload the list on
 * success. Back press leaves select mode before it closes the screen.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 界面：博客文章列表
 */
public class BlogListActivity extends BaseActivity {

    private JListView list;
	/**
	 * True while a tap toggles a row's selection instead of opening it; each reload copies it into
	 * every new row's "mul" flag.
	 */
	private boolean mulMode = false;

	private long userId;
	private long blogId; // 博客ID

	/**
	 * onCreate reads back the "name" and "blogId" extras; a missing blogId reads as 0.
	 */
	public static void startActivity(Context context, String title, long blogId) {
		Intent intent = new Intent(context, BlogListActivity.class);
		intent.putExtra("name", title);
		intent.putExtra("blogId", blogId);
		context.startActivity(intent);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_list);

		userId = UserService.getUid(this);
		TextView titleView = getView(R.id.title, TextView.class);
		titleView.setText(getIntent().getStringExtra("name"));
		blogId = getIntent().getLongExtra("blogId", 0);
        list = getView(R.id.list, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject data, int position) {
				// getBooleanValue reads a missing flag as false, so the first tap on a fresh row
				// marks it selected.
				if(mulMode) {
					data.put("selected", !data.getBooleanValue("selected"));
					list.getAdapter().notifyDataSetChanged();
				} else {
					// onSuccess set canClick to false for rows with an empty contentUrl, so taps
					// on those rows do nothing.
					if(!data.getBooleanValue("canClick"))
						return;
					String url = data.getString("contentUrl");
					Webapp.openWebapp(BlogListActivity.this, url);
				}
            }

			@Override
			public void onItemLongClick(View v, JSONObject data, int position) {
				// Each toggle, entering or leaving, also clears every row's selection.
				setSelectMode(!mulMode);
			}
		});

        getBlogList();
    }

	/**
	 * 是否进入多选模式
     * @param enable 是否启用多选
	 */
	public void setSelectMode(boolean enable) {
		mulMode = enable;
		// Only the rows currently in the adapter are touched; rows loaded later take "mul" from
		// mulMode in onSuccess.
		for (JListView.ListItem item : list.getAdapter().getData()) {
			item.viewData.put("selected", false);
			item.viewData.put("mul", enable);
		}
		list.getAdapter().notifyDataSetChanged();
	}

	/**
	 * 获取博客列表
	 */
	private void getBlogList() {
        JSONObject param = new JSONObject();
        param.put("nextSize", 1024);
        param.put("blogId", blogId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
		Http.request(this, "/blog/message/list/v1", param, config, new Response() {

			@Override
			public boolean onCached(JSONObject data) {
				// The result depends only on whether the list still has no rows: an empty list
				// gives true, a filled one gives false.
				if(list.getAdapter().isEmpty())
					return true;
				return false;
			}

			@Override
			public void onSuccess(JSONObject data, String msg) {
				JSONArray array = data.getJSONArray("list");
                List<JListView.ListItem> data2 = new ArrayList<>(array.size());
				for (int i = 0; i < array.size(); i++) {
					JSONObject item = array.getJSONObject(i);
					// Overwrites the numeric createTime with its formatted text, so later reads of
					// this field get a string.
					item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
					item.put("selected", false);
					item.put("mul", mulMode);
					// Each derived flag is true only when its source field is non-empty, which
					// lets the layout hide a missing title or banner.
					item.put("hasTitle", !StringUtil.isEmpty(item.getString("title")));
					item.put("hasBanner", !StringUtil.isEmpty(item.getString("bannerUrl")));
					item.put("canClick", !StringUtil.isEmpty(item.getString("contentUrl")));
                    data2.add(list.parse(item, R.layout.blog_list_item));
				}
				// Clearing before adding replaces the whole list instead of appending duplicates.
				list.getAdapter().clear(false);
				list.getAdapter().addItems(data2, true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back in select mode only leaves the mode; a second back closes the screen.
		if(mulMode)
			setSelectMode(false);
		else
			super.onBackPressed();
	}

	/**
	 * With rows selected, this deletes those rows; outside select mode, it deletes every message
	 * of this blog after confirmation.
	 */
	public void clear(View view) {
		if(mulMode) {
			DialogUtil.confirm(this, "确定要删除消息吗?", new DialogUtil.OnConfirmListener() {
				@Override
				public void onConfirm(boolean isConfirm) {
					if(isConfirm) {
						// 获取选中消息的ID列表
						List<Long> blogIds = new LinkedList<Long>();
						for(JListView.ListItem item : list.getAdapter().getData()) {
							// Collects the appId of each selected row. With nothing selected, the
							// method returns without sending a request.
							if(item.viewData.getBooleanValue("selected"))
								blogIds.add(item.viewData.getLongValue("appId"));
						}
						if(blogIds.isEmpty())
							return;

						// 删除选中的消息
						JSONObject param = new JSONObject();
						// The IDs go out as a Long array under "appIdArray".
						param.put("appIdArray", blogIds.toArray(new Long[blogIds.size()]));
						RequestConfig config = new RequestConfig();
						config.mask = true;
						Http.request(BlogListActivity.this, "/app/message/delete/v1", param, config, new Response() {
							@Override
							public void onSuccess(JSONObject data, String msg) {
								// Select mode ends before the reload, so the reloaded rows get
								// mul=false.
								setSelectMode(false);
								Toast.makeText(BlogListActivity.this, "删除完成", Toast.LENGTH_SHORT).show();
								getBlogList();
							}
						});
					}
				}
			});
		} else {
			DialogUtil.confirm(this, "确定要清空应用消息吗?", new DialogUtil.OnConfirmListener() {
				@Override
				public void onConfirm(boolean isConfirm) {
					if(isConfirm) {
						JSONObject param = new JSONObject();
						// With no ID list, this request clears this blog's messages.
						param.put("blogId", blogId);
						RequestConfig config = new RequestConfig();
						config.mask = true;
						Http.request(BlogListActivity.this, "/app/message/delete/v1", param, config, new Response() {
							@Override
							public void onSuccess(JSONObject data, String msg) {
								Toast.makeText(BlogListActivity.this, "删除完成", Toast.LENGTH_SHORT).show();
								getBlogList();
							}
						});
					}
				}
			});
		}
	}
}
