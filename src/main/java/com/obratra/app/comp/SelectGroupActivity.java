/*
 * Fetches the user's groups and tags each row's JSON with a "selected" flag and a "mul" flag equal
 * to the opposite of single. Taps either toggle that flag or, in single mode, set it and call ok
 * at once. ok gathers every row whose flag is set, ends the activity and hands the list to a
 * static listener. A pull-to-refresh refetches and resets every flag to false.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists the user's groups; in single mode a tap returns that group, in multi mode taps toggle a
 * flag and the ok button returns all flagged groups.
 */
public class SelectGroupActivity extends BaseActivity {

	public interface Listener {
		public void onSelected(List<Group> groups);
	}

	/**
	 * Read from the Intent; a missing extra defaults to false, which means multi mode.
	 */
	private boolean single;
	private JSwipeListView list;
	/**
	 * Static so the callback survives the Intent hop; the latest startActivity call wins.
	 */
	private static Listener listener;

	public static class Group {
		public long groupId;
		public String icon;
		public String name;
	}

	public static void startActivity(Context context, boolean single, Listener listener) {
		SelectGroupActivity.listener = listener;
		Intent intent = new Intent(context, SelectGroupActivity.class);
		intent.putExtra("single", single);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_select_group);

		single = getIntent().getBooleanExtra("single", false);
		// The ok button is hidden in single mode, where a tap returns the group at once.
		getView(R.id.ok).setVisibility(single ? View.GONE : View.VISIBLE);

		list = getView(R.id.list, JSwipeListView.class);
		list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
			@Override
			public void onPullRefresh() {
				getData();
			}

			@Override
			public void onItemClick(View view, JSONObject data, int position) {
				if (!single) {
					// Flips the tapped row's flag and redraws so the row shows its new state;
					// nothing is returned until ok is pressed.
					data.put("selected", !data.getBooleanValue("selected"));
					list.getAdapter().notifyDataSetChanged();
				} else {
					// Marks the row and reuses ok to collect it; since only this tap sets a flag
					// in single mode, ok returns exactly this one group.
					data.put("selected", true);
					ok(view);
				}
			}
		});

		getData();
	}

	public void ok(View view) {
		// Pressing ok with nothing flagged still finishes and passes an empty list to the
		// listener.
		List<Group> selected = new LinkedList<>();
		for (ListItem item : list.getAdapter().getData()) {
			JSONObject data = item.viewData;
			if (data.getBooleanValue("selected")) {
				Group group = new Group();
				group.groupId = data.getLongValue("groupId");
				group.name = data.getString("name");
				group.icon = data.getString("smallLogoUrl");
				selected.add(group);
			}
		}

		// The listener is still set here, because onDestroy, which clears it, runs only after
		// finish takes effect.
		finish();
		listener.onSelected(selected);
	}

	private void getData() {
		list.showLoading();
		// Emptying the rows also discards every earlier pick, since the flags live in the row
		// data.
		list.getAdapter().clear(true);

		RequestConfig config = new RequestConfig();
		config.cache = true;
		config.setLoadingView(list);
		Http.request(this, "/user/group/list/v1", null, config, new Response() {
			@Override
			public void onSuccess(JSONObject result, String msg) {
				JSONArray companyArray = result.getJSONArray("list");
				for (int i = 0; i < companyArray.size(); i++) {
					JSONObject group = companyArray.getJSONObject(i);
					// Every fetched group starts unselected; "mul" stores the mode in the row data
					// handed to parse along with the item layout.
					group.put("selected", false);
					group.put("mul", !single);
					list.getAdapter().addItem(list.parse(group, R.layout.common_select_group_item), false);
				}
				list.getAdapter().notifyDataSetChanged();
				list.hideLoading();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only on a real finish, so a recreated activity still reports to the caller.
		if (isFinishing()) {
			listener = null;
		}
	}
}
