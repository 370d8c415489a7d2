/*
 * A GridView that owns a JGridViewAdapter of GridItems. Each GridItem pairs JSON data with a
 * layout resource and a view type numbered per distinct layout. The constructor reads jtypeCount,
 * creates the adapter and routes whole-item clicks and long clicks to an OnGridClickListener.
 * setOnGridClickListener also hands the listener to the adapter for part clicks. Callers build
 * items with parse. The view returns false from recursiveOnSelect and leaves the juicer render,
 * validate and form methods empty.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.util.HashMap;
import java.util.Map;

public class JGridView extends GridView implements JuicerView {
	
	/**
	 * Passed to the adapter as its view type count. Android requires every item's view type to be
	 * below it, so it must cover the number of distinct layouts used.
	 */
	private int typeCount = 1;
	/**
	 * Maps a layout resource to its view type number.
	 */
	private Map<Integer,Integer> viewTypes = new HashMap<Integer,Integer>();
	private JuicerViewConfig cfg;
	private JGridViewAdapter adapter;
	private OnGridClickListener onGridClickListener;
	
	public JGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(! this.isInEditMode()){
			cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JGridView);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JGridView);
		    int count = a.getIndexCount();
		    int attr;
		    for (int i = 0; i < count; i++) {
		      attr = a.getIndex(i);
		      if (attr == R.styleable.JGridView_jtypeCount) {
		    	  typeCount = a.getInt(attr, 1);
		      }
		    }
			a.recycle();
	        // The adapter exists only outside edit mode. getAdapter and setOnGridClickListener
	        // depend on it.
	        adapter = new JGridViewAdapter(this.getContext(), typeCount);
	        this.setAdapter(adapter);
	        setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					// With no listener set, item clicks are ignored.
					if (onGridClickListener != null){
						JGridView.GridItem gi = adapter.getItem(position);
						onGridClickListener.onItemClick(view, gi.viewData, position);
					}
				}
	    	});
	        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					// Runs the grid's own long-click handling before the listener. Returning true
					// consumes the event.
					performLongClick();
					if (onGridClickListener != null){
						JGridView.GridItem gi = adapter.getItem(position);
						onGridClickListener.onItemLongClick(view, gi.viewData, position);
					}
					return true;
				}
			});
		}

	}
	
	public JuicerViewConfig getConfig() {
		return this.cfg;
	}
	
	//同一布局共用一个视图类型，按首次出现顺序编号
	private int getViewType(int layout){
		Integer viewType = viewTypes.get(layout);
		if (viewType == null){
			viewType = viewTypes.size();
			viewTypes.put(layout, viewType);
		}
		return viewType;
	}

	public GridItem parse(JSONObject viewData, int layout){
		GridItem gi = new GridItem();
		gi.layout = layout;
		gi.viewType = getViewType(layout);
		gi.viewData = viewData;
		return gi;
	}

	public void setOnGridClickListener(OnGridClickListener listener){
		this.onGridClickListener = listener;
		// The same listener serves both whole-item clicks here and part clicks in the adapter.
		adapter.setOnGridClickListener(listener);
	}

	/**
	 * Only onItemClick must be implemented. The long-click and part callbacks default to doing
	 * nothing.
	 */
	public static abstract class OnGridClickListener{

		public abstract void onItemClick(View itemView, JSONObject viewData, int position);

		public void onItemLongClick(View itemView, JSONObject viewData, int position) {

		}

		public void onItemPartClick(View partView, JSONObject viewData, int position) {
			
		}
		
		public void onItemPartLongClick(View partView, JSONObject viewData, int position) {
			
		}
	
	}

	@Override
	public Object getValue() {
		return null;
	}
	
	public static class GridItem {
		public int layout;
		public int viewType;
		public JSONObject viewData;
	}
	
	@Override
	public void toFormData(JSONObject totalData) {
		
	}

	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
		
	}

	@Override
	public ValidateResult validate() {
		return null;
	}

	@Override
	public void holdViewModel(ViewModel vm) {
		
	}

	@Override
	public JGridViewAdapter getAdapter(){
		return adapter;
	}

	@Override
	public boolean recursiveOnSelect() {
		return false;
	}
	
}
