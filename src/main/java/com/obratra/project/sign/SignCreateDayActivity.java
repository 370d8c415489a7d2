/*
 * Lets the user tick weekdays and hands the ticked ones back through a static listener that
 * startActivity sets. The view model is keyed by the day strings themselves, and days passed in
 * are preset to true. ok returns the selection and closes; onDestroy drops the listener once the
 * activity is finishing.
 */
package com.obratra.project.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.juicer.core.ViewModel;

import java.util.LinkedList;
import java.util.List;

public class SignCreateDayActivity extends BaseActivity {

	private ViewModel vm;
	/**
	 * Static so the caller's callback crosses the Intent launch; startActivity must set it first,
	 * and it is cleared only when the activity truly finishes, not on a configuration restart.
	 */
	private static OnDaySelectedListener onDaySelectedListener;

	public static void startActivity(Context context, String[] dayArray, OnDaySelectedListener listener) {
		onDaySelectedListener = listener;
		Intent intent = new Intent(context, SignCreateDayActivity.class);
		intent.putExtra("dayArray", dayArray);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_sign_create_day);

		vm = new ViewModel(this);

		String[] dayArray = getIntent().getStringArrayExtra("dayArray");
		if (dayArray != null && dayArray.length > 0) {
			for (String day : dayArray) {
				vm.put(day, true);
			}
		}
	}

	public void select(View view) {
		// Each row's checkbox is its second child, so tapping anywhere on the row toggles it.
		CheckBox checkbox = (CheckBox) ((ViewGroup)view).getChildAt(1);
		checkbox.toggle();
	}

	public void ok(View view) {
		List<String> selectDay = new LinkedList<>();
		// Scanning this fixed list returns days in week order whatever the tap order, and only
		// these seven strings can come back.
		String[] days = new String[]{"每周一", "每周二", "每周三", "每周四", "每周五", "每周六", "每周日"};
		for (String day : days) {
			if (vm.getViewdata().getBooleanValue(day)) {
				selectDay.add(day);
			}
		}

		// An empty selection shows a toast and keeps the screen open, so the listener never
		// receives an empty array.
		if (selectDay.isEmpty()) {
			Toast.makeText(this, "请选择日期", Toast.LENGTH_SHORT).show();
			return;
		}

		onDaySelectedListener.onDaySelect(selectDay.toArray(new String[selectDay.size()]));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			onDaySelectedListener = null;
		}
	}
	
	public interface OnDaySelectedListener {
		void onDaySelect(String[] days);
	}
	
}
