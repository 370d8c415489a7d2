/*
 * A FrameLayout that joins juicer view selection purely as a container. It reads its config from
 * the JFrameLayout styleable and renders, validates and collects nothing itself. It answers true
 * from recursiveOnSelect.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JFrameLayout extends FrameLayout implements JuicerView{

	private JuicerViewConfig cfg;
	
	public JFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no config is read, so getConfig returns null there.
		if(! this.isInEditMode()){
			cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JFrameLayout);
		}
	}

	@Override
	public void toFormData(JSONObject totalData){
	}

	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
    }

	@Override
	public ValidateResult validate(){
		return null;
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
}
