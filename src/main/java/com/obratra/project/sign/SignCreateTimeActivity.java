/*
 * Lets the user set either two times (layout A) or four times (layout B) and returns them as a
 * String[] through a static listener that startActivity sets. The isA and isB flags in the view
 * model choose the visible layout and are flipped together by changeTime. Each time row opens a
 * time picker and shows the result in its own text view; ok reads the active layout's views in
 * order, calls the listener and closes.
 */
package com.obratra.project.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.core.ViewModel;

public class SignCreateTimeActivity extends BaseActivity {

	private ViewModel vm;
	/**
	 * Static so the callback crosses the Intent launch; it is set before starting and cleared in
	 * onDestroy only when the activity is finishing.
	 */
	private static OnTimeSelectedListener onTimeSelectedListener;

	public static void startActivity(Context context, String[] timeArray, OnTimeSelectedListener listener) {
		onTimeSelectedListener = listener;
		Intent intent = new Intent(context, SignCreateTimeActivity.class);
		intent.putExtra("timeArray", timeArray);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_sign_create_time);

		JSONObject initdata = new JSONObject();
		initdata.put("isA", true);
		initdata.put("isB", false);

		String[] timeArray = getIntent().getStringArrayExtra("timeArray");
		// A two-entry array fills layout A; any other non-empty length is read as four entries for
		// layout B. With no array, layout A is shown and its views keep their layout text.
		if (timeArray != null && timeArray.length > 0) {
			initdata.put("isA", timeArray.length == 2);
			initdata.put("isB", timeArray.length != 2);
			if (timeArray.length == 2) {
				getView(R.id.a1, TextView.class).setText(timeArray[0]);
				getView(R.id.a2, TextView.class).setText(timeArray[1]);
			} else {
				getView(R.id.b1, TextView.class).setText(timeArray[0]);
				getView(R.id.b2, TextView.class).setText(timeArray[1]);
				getView(R.id.b3, TextView.class).setText(timeArray[2]);
				getView(R.id.b4, TextView.class).setText(timeArray[3]);
			}
		}

		vm = new ViewModel(this, initdata);
	}

	public void changeTime(View view) {
		// Both flags flip, so starting from a true/false pair exactly one of them stays true.
		vm.put("isA", !vm.getViewdata().getBooleanValue("isA"));
		vm.put("isB", !vm.getViewdata().getBooleanValue("isB"));
	}

	public void selectTime(final View view) {
		DialogUtil.datepicker(this, 24, "HH:mm", 0, new DialogUtil.OnDateSelectedListener() {
			@Override
			public void onSelected(String dateString, long timestamp) {
				((TextView) (((ViewGroup)view).getChildAt(1))).setText(dateString);
			}
		});
	}

	public void ok(View view) {
		String[] times;
		// Only the visible layout's views are read, so the result has two or four entries taken as
		// their displayed text, the shape refresh in SignCreateActivity expects.
		if (vm.getViewdata().getBooleanValue("isA")) {
			times = new String[2];
			times[0] = getView(R.id.a1, TextView.class).getText().toString();
			times[1] = getView(R.id.a2, TextView.class).getText().toString();
		} else {
			times = new String[4];
			times[0] = getView(R.id.b1, TextView.class).getText().toString();
			times[1] = getView(R.id.b2, TextView.class).getText().toString();
			times[2] = getView(R.id.b3, TextView.class).getText().toString();
			times[3] = getView(R.id.b4, TextView.class).getText().toString();
		}
		onTimeSelectedListener.onTimeSelect(times);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			onTimeSelectedListener = null;
		}
	}
	
	public interface OnTimeSelectedListener {
		void onTimeSelect(String[] times);
	}
	
}
