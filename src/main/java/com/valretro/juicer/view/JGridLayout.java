/*
 * A GridLayout that renders the JSON array bound by jbind as one child per element, each inflated
 * from the jeachLayout resource through a ViewModel. render rebuilds the children and keeps the
 * array in mData. onClick uses the clicked child's tag as an index into mData to notify the
 * listener. toFormData gathers each child's form data back into an array under jbind.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JGridLayout extends GridLayout implements JuicerView,
View.OnClickListener{

	/**
	 * Layout resource for each element, read from jeachLayout. It stays 0 when the attribute is
	 * absent.
	 */
	private int jeachLayout;
	private JuicerViewConfig cfg;
	private JSONArray mData;
	private OnItemClickListener listener;
	
	public JGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(! this.isInEditMode()){
			cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JGridLayout);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JGridLayout);
		    int count = a.getIndexCount();
		    int attr;
		    for (int i = 0; i < count; i++) {
		      attr = a.getIndex(i);
		      if (attr == R.styleable.JGridLayout_jeachLayout) {
		    	  jeachLayout = a.getResourceId(attr, 0);
		      }
		    }
			a.recycle();
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	
	public static interface OnItemClickListener{
		public void onItemClick(int position, JSONObject itemData);
	}
	
	@Override
	public void onClick(View view) {
		// The tag is the element index that render set on each child's root view.
		int position = (int)view.getTag();
		if (listener != null){
			listener.onItemClick(position, mData.getJSONObject(position));
		}
	}

	@Override
	public void toFormData(JSONObject totalData){
		JSONArray childArray = new JSONArray();
		// The array holds one entry per child, in child order, so entry i belongs to element i.
		JSONUtil.putJSONArray(totalData, cfg.jbind, childArray);
        for (int index = 0; index < this.getChildCount(); index++) {
        	View childView = this.getChildAt(index);
            JSONObject child = Juicer.toFormData(childView);
            childArray.add(child);
        }
	}

	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
		// Previous children are dropped first, so a null or empty array leaves the grid empty.
		this.removeAllViews();
		JSONArray arr = JSONUtil.getJSONArray(itemData, cfg.jbind);
		if (arr != null && ! arr.isEmpty()){
			for (int i = 0, len = arr.size(); i < len; i++) {
				JSONObject item = arr.getJSONObject(i);
				// The 1-based index is written into the element itself, so the third element gets
				// "index" = 3. mData elements therefore carry it too.
				item.put("index", i+1);
				ViewModel vm = new ViewModel(this.getContext(), jeachLayout, item);
				this.addView(vm.getRootView());
				vm.getRootView().setTag(i);
				vm.getRootView().setOnClickListener(this);
			}
		}
		// Stored even when null, and onClick reads elements from it by position.
		mData = arr;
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
