/*
 * Edits a project's sign-in rule: times, weekdays and map locations are gathered in the shared
 * signInfo object, while the name, notify flag and people come from the form views. The time, day
 * and location pickers report back through callbacks that write into signInfo and then call
 * refresh, which redraws the summary rows from it. In update mode onCreate first loads the
 * existing rule and reshapes its weekdays into the plain string form the day picker uses. submit
 * merges the form data with signInfo, posts to the add or the update path, and on success opens
 * the sign page and closes.
 */
package com.obratra.project.sign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.obratra.R;
import com.obratra.app.comp.MapActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.view.JFormView;
import com.valretro.juicer.view.JSwitch;

import java.util.LinkedList;
import java.util.List;

public class SignCreateActivity extends BaseActivity {
	
	private long projectId;
	/**
	 * Set only from the info response in update mode, and sent back by submit as the rule to
	 * update.
	 */
	private long signinId;
	private boolean update;

	/**
	 * Holds timeArray, weekdayArray and locationArray as the pickers edit them; in update mode the
	 * loaded record replaces it whole, so it then also carries that record's other fields.
	 */
	private JSONObject signInfo = new JSONObject();
	
	public static void startActivity(Context context, long projectId, boolean update) {
		Intent intent = new Intent(context, SignCreateActivity.class);
		intent.putExtra("projectId", projectId);
		intent.putExtra("update", update);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_sign_create);
		
		projectId = getIntent().getLongExtra("projectId", 0);
		// The default is the field's own initial value, false, so a missing extra means create
		// mode.
		update = getIntent().getBooleanExtra("update", update);

		JSONObject postdata = new JSONObject();
		postdata.put("projectId", projectId);
		getView(R.id.userArray, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", postdata);
		getView(R.id.userArray, JSelectPeopleEditView.class).setFilterSelf(false);

		if (update) {
			JSONObject data = new JSONObject();
			data.put("projectId", projectId);
			RequestConfig config = new RequestConfig();
			config.mask = true;
			Http.request(this, "/project/signin/info/v1", data, config, new Response() {
				@Override
				public void onSuccess(JSONObject payload, String message) {
					JSONObject signin = payload.getJSONObject("signin");

					signinId = signin.getLongValue("signinId");

					// The server sends each weekday as an object with an enabled flag; only
					// enabled names are kept, in server order, and are stored as a String[] so
					// they match what SignCreateDayActivity returns.
					List<String> weekdayArray = new LinkedList<>();
					JSONArray array = signin.getJSONArray("weekdayArray");
					for (int i = 0; i < array.size(); i++) {
						JSONObject weekday = array.getJSONObject(i);
						if (weekday.getBooleanValue("enabled")) {
							weekdayArray.add(weekday.getString("weekday"));
						}
					}
					signin.put("weekdayArray", weekdayArray.toArray(new String[weekdayArray.size()]));

					// refresh runs before the form views are filled, since it only touches the
					// time, day and location rows.
					signInfo = signin;
					refresh();

					getView(R.id.name, JLabelEditView.class).setText(signin.getString("name"));
					getView(R.id.notify, JSwitch.class).setChecked(signin.getBooleanValue("notify"));
					getView(R.id.userArray, JSelectPeopleEditView.class).setPeopleList(signin.getJSONArray("userArray"));
				}
			});
		}
	}
	
	/**
	 * The current times are copied out as a String[], or null when none are set yet, so the picker
	 * can preselect them; the callback replaces timeArray and redraws.
	 */
	public void selectTime(View view) {
		JSONArray timeArray = signInfo.getJSONArray("timeArray");
		String[] times = null;
		if (timeArray != null) {
			times = new String[timeArray.size()];
			for (int i = 0; i < times.length; i++) {
				times[i] = timeArray.getString(i);
			}
		}
		SignCreateTimeActivity.startActivity(this, times, new SignCreateTimeActivity.OnTimeSelectedListener() {
			@Override
			public void onTimeSelect(String[] times) {
				signInfo.put("timeArray", times);
				refresh();
			}
		});
	}

	private void refresh() {
		if (signInfo.get("timeArray") != null) {
			JSONArray timeArray = signInfo.getJSONArray("timeArray");
			// Only the first and last entries are shown: [08:00, 18:00] gives "A  08:00 - 18:00",
			// and a four-entry array such as [08:00, 12:00, 13:00, 18:00] gives "B  08:00 -
			// 18:00".
			String prefix = timeArray.size() == 4 ? "B  " : "A  ";
			String timeString = prefix + timeArray.getString(0) + " - " + timeArray.getString(timeArray.size() - 1);
			getView(R.id.time, TextView.class).setText(timeString);
		} else {
			getView(R.id.time, TextView.class).setText("");
		}

		if (signInfo.get("weekdayArray") != null) {
			JSONArray weekdayArray = signInfo.getJSONArray("weekdayArray");
			StringBuilder sb = new StringBuilder("每周");
			for (int i = 0; i < weekdayArray.size(); i++) {
				// drop the two-character "每周" prefix of each weekday
				sb.append(weekdayArray.getString(i).substring(2));
				sb.append("、");
			}
			// Removes the separator appended after the last day, so ["每周一", "每周三"] becomes
			// "每周一、三".
			sb.deleteCharAt(sb.length()-1);
			getView(R.id.day, TextView.class).setText(sb.toString());
		} else {
			getView(R.id.day, TextView.class).setText("");
		}

		final LinearLayout locationLayout = getView(R.id.locationArray, LinearLayout.class);
		// The rows are rebuilt from scratch on every refresh, so each row's position always
		// matches its array index.
		locationLayout.removeAllViews();
		// When the value is stored as a JSONArray, as addLocation stores it, this is the instance
		// held in signInfo, so removing from it edits signInfo directly.
		final JSONArray locationArray = signInfo.getJSONArray("locationArray");
		if (locationArray != null) {
			for (int i = 0; i < locationArray.size(); i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.p_sign_create_location, null);
				((TextView)view.findViewById(R.id.name)).setText(locationArray.getJSONObject(i).getString("location"));
				view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index comes from the tag set below; because refresh rebuilds every
						// row after a removal, later tags never point past the shrunken array.
						int index = (int) v.getTag();
						locationArray.remove(index);
						refresh();
					}
				});
				view.findViewById(R.id.delete).setTag(i);
				locationLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	public void selectDay(View view) {
		JSONArray dayArray = signInfo.getJSONArray("weekdayArray");
		String[] days = null;
		if (dayArray != null) {
			days = new String[dayArray.size()];
			for (int i = 0; i < days.length; i++) {
				days[i] = dayArray.getString(i);
			}
		}
		SignCreateDayActivity.startActivity(this, days, new SignCreateDayActivity.OnDaySelectedListener() {
			@Override
			public void onDaySelect(String[] days) {
				signInfo.put("weekdayArray", days);
				refresh();
			}
		});
	}

	/**
	 * Each place chosen on the map is appended with its title as the display name plus its
	 * latitude and longitude; the array is created on first use.
	 */
	public void addLocation(View view) {
		MapActivity.startActivity(this, 0, 0, true, new MapActivity.Listener() {
			@Override
			public void onPlaceSelected(PoiItem poiItem, Bitmap map) {
				JSONArray array = signInfo.getJSONArray("locationArray");
				if (array == null) {
					array = new JSONArray();
					signInfo.put("locationArray", array);
				}
				JSONObject location = new JSONObject();
				location.put("location", poiItem.getTitle());
				location.put("latitude", poiItem.getLatLonPoint().getLatitude());
				location.put("longitude", poiItem.getLatLonPoint().getLongitude());
				array.add(location);
				refresh();
			}
		});
	}

	public void submit(View view) {
		JSONArray locationArray = signInfo.getJSONArray("locationArray");
		// At least one location is required; with none, a short toast is shown and nothing is
		// sent.
		if (locationArray == null || locationArray.isEmpty()) {
			Toast.makeText(this, "请添加办公地点", Toast.LENGTH_SHORT).show();
			return;
		}

		JSONObject data = getView(R.id.form, JFormView.class).getFormData();
		String name = data.getString("name");
		boolean notify = data.getBooleanValue("notify");
		// Read before the merge because putAll may overwrite these keys with the loaded record's
		// values.
		Object userArray = data.get("userArray");

		// signInfo is merged after the form data, so a key present in both takes its value from
		// signInfo. In update mode the loaded rule also carries "name", "notify" and "userArray",
		// so those are re-put from the form below to keep the user's edits.
		data.putAll(signInfo);
		// Put after the merge so the intent's projectId wins over any projectId carried in
		// signInfo.
		data.put("projectId", projectId);

		RequestConfig config = new RequestConfig();
		config.mask = true;
		String path;
		if (update) {
			data.put("signinId", signinId);
			data.put("name", name);
			data.put("notify", notify);
			data.put("userArray", userArray);
			path = "/project/signin/update/v1";
		} else {
			path = "/project/signin/add/v1";
		}
		Http.request(this, path, data, config, new Response() {
			@Override
			public void onSuccess(JSONObject payload, String message) {
				// finish is called only in this success callback.
				Webapp.openSign(SignCreateActivity.this, projectId);
				finish();
			}
		});
	}
	
}
