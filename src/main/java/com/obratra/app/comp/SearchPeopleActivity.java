/*
 * Shows a searchable index list of people handed over as a JSON string extra and returns the
 * tapped person through a static listener. startActivity stores the listener and serializes the
 * array; onCreate parses it, drops the signed-in user and parses the rest once into mainList. Each
 * text change rebuilds userList from mainList by nickname. The listener is cleared once the
 * activity finishes.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity.PeopleItem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.UserService;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.LinkedList;
import java.util.List;

public class SearchPeopleActivity extends BaseActivity {
	public interface Listener {
		public void onSelected(PeopleItem selectPeopleItem);
	}

	private JIndexListView list;
	private EditText searchContent;
	private JSONArray userData;
	private long userId;
	/**
	 * Static so the caller's callback survives the Intent hop; it holds one caller at a time, so a
	 * second startActivity replaces the first listener.
	 */
	private static Listener listener;
	/**
	 * mainList is built once in onCreate and never filtered; userList is the visible subset,
	 * cleared and refilled by each filter call.
	 */
	private List<ListItem> mainList = new LinkedList<>();
	private List<ListItem> userList = new LinkedList<>();

	public static void startActivity(Context context, JSONArray userData, Listener listener) {
		SearchPeopleActivity.listener = listener;
		Intent intent = new Intent(context, SearchPeopleActivity.class);
		intent.putExtra("userData", userData.toJSONString());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_search_people);

		userData = JSON.parseArray(getIntent().getStringExtra("userData"));
		userId = UserService.getUid(this);

		searchContent = getView(R.id.searchContent, EditText.class);
		searchContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		list = getView(R.id.list, JIndexListView.class);
		list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, ListItem data) {
				// Copies the tapped row's JSON into a PeopleItem; absent keys give null strings
				// and a userId of 0.
				PeopleItem item = new PeopleItem();
				item.userId = data.viewData.getLongValue("userId");
				item.head = data.viewData.getString("smallHeadUrl");
				item.name = data.viewData.getString("nickName");
				item.mobile = data.viewData.getString("mobile");
				item.remindName = data.viewData.getString("remindName");
				item.selectInfo = data.viewData.getString("selectInfo");
				listener.onSelected(item);
				finish();
			}
		});

		for (int i = 0; i < userData.size(); i++) {
			JSONObject data = userData.getJSONObject(i);
			// Leaves out the signed-in user so they cannot pick themselves; an entry without
			// userId reads as 0.
			if (data.getLongValue("userId") != userId) {
				mainList.add(list.parse(data, R.layout.common_search_people_item));
			}
		}

		// The field is still empty here, so the first pass shows all of mainList.
		filter();
	}

	private void filter() {
		userList.clear();

		// Trimmed, so text of only spaces counts as empty and shows everyone.
		String content = searchContent.getText().toString().trim();
		for (ListItem item : mainList) {
			if (StringUtil.isEmpty(content)) {
				userList.add(item);
			} else {
				// Case-sensitive substring match, e.g. "an" keeps "Dana" but drops "ANNA".
				if (item.viewData.getString("nickName").contains(content)) {
					userList.add(item);
				}
			}
		}

		list.setListData(userList, "letter");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only on a real finish, not when the activity is recreated after a configuration
		// change, so a recreated screen still reports to the caller.
		if (isFinishing()) {
			listener = null;
		}
	}
}
