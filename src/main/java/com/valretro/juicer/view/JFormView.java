/*
 * A form container that collects data from the juicer views beneath it and checks it, and that can
 * also keep publishing validity into a ViewModel while it is attached. checkForm does the shared
 * work: it walks the selected views, validates those that carry a validation message, and fills a
 * CheckResult. getFormData runs it once and shows the first failure as a Toast. The monitor
 * started in onAttachedToWindow runs it on the UI thread every 300 ms. lastMonitor remembers the
 * last published state so the ViewModel only receives changes. The monitoring flag is set on
 * attach and cleared on detach, and writing a newer thread to checkTask retires an older one.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.LinkedList;
import java.util.List;

public class JFormView extends LinearLayout implements JuicerView{

	private static final String tag = "JFormView";
	/**
	 * Set true just before the monitor thread starts and false on detach. The monitor loop reads
	 * it on every pass.
	 */
	private boolean monitoring = false;
	/** The monitor thread of the latest attach. */
	private volatile Thread checkTask;
	/**
	 * Maps each jbind name to the validity last written to the ViewModel. It is read and written
	 * only inside runnables posted to the UI thread.
	 */
	private JSONObject lastMonitor = new JSONObject();
	
 	/**
 	 * Replaced by a new ViewModel on each attach that starts monitoring.
 	 */
 	private ViewModel vm;
	/**
	 * Stays null in edit mode. In that case onAttachedToWindow starts no monitoring.
	 */
	private JuicerViewConfig cfg;
    
	public JFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(! this.isInEditMode()){
			//获取自定义属性
			cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JFormView);
		}
	}

	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
    }

	@Override
	public ValidateResult validate(){
		return null;
	}
	
	@Override
	public void toFormData(JSONObject totalData){

    }

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public JuicerViewConfig getConfig() {
		return this.cfg;
	}

	@Override
	public void holdViewModel(ViewModel vm) {
	}

	@Override
	public boolean recursiveOnSelect(){
		return true;
	}

	//附加到窗口后开启监控模式，离开屏幕停止监控模式。
	@Override
	protected void  onAttachedToWindow(){
		super.onAttachedToWindow();
		// Without a config, or without a jbind to publish under, no thread and no ViewModel are
		// created.
		if(this.cfg != null && this.cfg.jbind != null){
			vm = new ViewModel(this);
			//后台线程每300毫秒检查一次表单，验证状态变化时写入ViewModel。
			checkTask = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(tag, "表单监控开始");
					// The loop ends at most one sleep period after onDetachedFromWindow clears the
					// flag, or after a later attach has started its own thread.
					while (monitoring && checkTask == Thread.currentThread()){
						// The form is read and the results written on the UI thread, which owns the
						// views.
						post(new Runnable() {
							@Override
							public void run() {
								CheckResult checkResult = checkForm();
								for (JuicerView jview: checkResult.validViews){
									String field = jview.getConfig().jbind;
									// getBooleanValue gives false for a missing key, so
									// containsKey is checked separately. That way the first result
									// is written even when it is false. For example, if field
									// "name" first checks as valid, the key is absent, so
									// lastMonitor gets true and the ViewModel gets "nameValidate"
									// = true.
									boolean status = lastMonitor.getBooleanValue(field);
									if (! lastMonitor.containsKey(field) || ! status){
										lastMonitor.put(field, true);
										vm.put(field + "Validate", true);
									}
								}
								for (JuicerView jview: checkResult.invalidViews){
									String field = jview.getConfig().jbind;
									boolean status = lastMonitor.getBooleanValue(field);
									if (! lastMonitor.containsKey(field) || status){
										lastMonitor.put(field, false);
										vm.put(field + "Validate", false);
									}
								}
								// The whole form's validity is tracked under the form's own jbind,
								// next to the field entries. It is published as jbind +
								// "Validate", so jbind "login" gives "loginValidate".
								boolean status = lastMonitor.getBooleanValue(cfg.jbind);
								if (! lastMonitor.containsKey(cfg.jbind) || status != checkResult.isValid){
									lastMonitor.put(cfg.jbind, checkResult.isValid);
									vm.put(cfg.jbind + "Validate", checkResult.isValid);
									Log.d(tag, "表单验证结果" + checkResult.isValid);
								}
							}
						});
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.d(tag, "表单监控停止");
				}
			});
			checkTask.setPriority(Thread.MIN_PRIORITY);
			// Set before start so the loop condition is already true on the thread's first check.
			monitoring = true;
			checkTask.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only clears the flag. The thread is not interrupted and finishes its current sleep
		// first.
		monitoring = false;
	}

	/**
	 * Returns the collected data only when every validated field passed. Otherwise it shows the
	 * first failing view's jvalidateMsg and returns null. "First" follows the order in which
	 * checkForm met the views.
	 */
	public JSONObject getFormData(){
		CheckResult checkResult = checkForm();
		if (checkResult.isValid){
			return checkResult.formData;
		} else {
			// The list is non-empty here, because isValid is set to exactly its emptiness.
			JuicerView startView = checkResult.invalidViews.get(0);
			Toast.makeText(this.getContext(), startView.getConfig().jvalidateMsg,
					Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	private CheckResult checkForm(){
		CheckResult checkResult = new CheckResult();
		List<JuicerView> jviews = Juicer.selectJViews(this, true);
		for (JuicerView jview: jviews) {
			// Only views flagged jformfield take part. Those without a jvalidateMsg are submitted
			// unchecked and appear in neither list.
			if (jview.getConfig().jformfield){
				boolean isSubmit = true;
				if (jview.getConfig().jvalidateMsg != null) {
					ValidateResult vr = jview.validate();
					if (! vr.valid){
						// Records the view named in the ValidateResult, not necessarily the view
						// being iterated. Its config supplies the Toast message in getFormData.
						checkResult.invalidViews.add(vr.jview);
						isSubmit = false;
					} else {
						checkResult.validViews.add(jview);
					}
				}
				// A failing field writes nothing into formData. A caller still gets null from
				// getFormData whenever any field fails.
				if (isSubmit) {
					jview.toFormData(checkResult.formData);
				}
			}
		}
		checkResult.isValid = checkResult.invalidViews.isEmpty();
		return checkResult;
	}

	/**
	 * Filled by checkForm. isValid stays false until checkForm sets it from the invalid list.
	 */
	public static final class CheckResult {
		public boolean isValid = false;
		public List<JuicerView> validViews = new LinkedList<JuicerView>();
		public List<JuicerView> invalidViews = new LinkedList<JuicerView>();
		public JSONObject formData = new JSONObject();
	}
}
