/*
 * Lets the user pick a city from a server-provided list and returns its name through a static
 * listener. onCreate wires a tap handler and a prefix filter on the text field, then requests the
 * city config. On success the hot cities become header views above the indexed list and every city
 * row fills listItems, grouped by "letter". Filtering reads listItems, so text typed before the
 * response arrives matches nothing. Both header taps and row taps end the activity and call the
 * same listener.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.LinkedList;
import java.util.List;

public class SelectCityActivity extends BaseActivity {
	public interface Listener {
		public void onSelected(String city);
	}

	private EditText city;
	private JIndexListView list;
	/**
	 * Static so the callback survives the Intent hop; the latest startActivity call wins, and
	 * onDestroy clears it on finish.
	 */
	private static Listener listener;
	/**
	 * Replaced with a fresh list on each successful response; the filter always reads the current
	 * one.
	 */
	private List<ListItem> listItems = new LinkedList<>();

	public static void startActivity(Context context, Listener listener) {
		SelectCityActivity.listener = listener;
		context.startActivity(new Intent(context, SelectCityActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_select_city);

		city = getView(R.id.city, EditText.class);

		list = getView(R.id.list, JIndexListView.class);
		list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, ListItem data) {
				// The listener is still set here, because finish only schedules onDestroy, which
				// clears it later.
				finish();
				listener.onSelected(data.viewData.getString("name"));
			}
		});

		city.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the field directly and trims it, so spaces alone count as an empty
				// keyword.
				String keyword = SelectCityActivity.this.city.getText().toString().trim();
				if (keyword.isEmpty()) {
					// An empty keyword restores every row, but grouped by "name" rather than the
					// "letter" grouping used after loading.
					list.setListData(listItems, "name");
				} else {
					// This local list shadows the field, which is why the view is reached through
					// SelectCityActivity.this.list below.
					List<ListItem> list = new LinkedList<>();
					for (ListItem item : listItems) {
						// Case-sensitive prefix match: "Ber" keeps "Berlin" and drops
						// "Oberhausen".
						if (item.viewData.getString("name").startsWith(keyword)) {
							list.add(item);
						}
					}
					SelectCityActivity.this.list.setListData(list, "name");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		RequestConfig config = new RequestConfig();
		config.mask = true;
		config.cache = true;
		Http.request(this, "/config/city/info/v1", null, config, new Response() {
			@Override
			public void onSuccess(JSONObject result, String msg) {
				// Resets any keyword typed while the request was pending; the watcher this
				// triggers still sees the old listItems, and the full list set at the end replaces
				// its result.
				city.setText("");
				listItems = new LinkedList<>();
				LayoutInflater inflater = LayoutInflater.from(SelectCityActivity.this);

				JSONArray hotCityOjbArray = result.getJSONArray("hotCityOjbArray");
				for (int i = 0; i < hotCityOjbArray.size(); i++) {
					View view = inflater.inflate(R.layout.common_select_city_item, null);
					TextView label = (TextView) view.findViewById(R.id.label);
					label.setText(hotCityOjbArray.getJSONObject(i).getString("name"));
					// The city name rides in the view's tag so the click handler can read it back
					// from whichever header was tapped.
					view.setTag(label.getText().toString());
					view.setBackgroundResource(R.drawable.common_ripple_rect);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
							listener.onSelected(view.getTag().toString());
						}
					});
					// Hot cities live only as header views, outside listItems, so typing a keyword
					// never filters them.
					list.getListView().addHeaderView(view);
				}

				JSONArray cityOjbArray = result.getJSONArray("cityOjbArray");
				for (int i = 0; i < cityOjbArray.size(); i++) {
					JSONObject data = cityOjbArray.getJSONObject(i);
					listItems.add(list.parse(data, R.layout.common_select_city_item));
				}

				list.setListData(listItems, "letter");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			listener = null;
		}
	}
}
