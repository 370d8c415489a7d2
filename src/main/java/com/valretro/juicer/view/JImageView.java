/*
 * An ImageView that shows the value bound by jbind. A String is loaded with Glide using a 200 ms
 * crossfade; any other value is cast to an int drawable resource. With jlazyload, the view gets a
 * gray background and loads only when render says it is attached; otherwise the image is cleared.
 * The protected constructor lets subclasses supply their own styleable.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JImageView extends ImageView implements JuicerView {
	
	/**
	 * Read from attributes and fixed after construction.
	 */
	private boolean jlazyload = false;
	private JuicerViewConfig cfg;
	
	public JImageView(Context context, AttributeSet attrs) {
		// Uses this class's own styleable and its jlazyload index.
		this(context, attrs, R.styleable.JImageView, R.styleable.JImageView_jlazyload);
	}

	/**
	 * For a subclass registered under its own name: its styleable and the index of its jlazyload.
	 */
	protected JImageView(Context context, AttributeSet attrs, int[] styleable, int lazyloadIndex) {
		super(context, attrs);
		if(! this.isInEditMode()){
			cfg = JuicerViewManager.getJviewConfig(this, attrs, styleable);
			TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		    int count = a.getIndexCount();
		    int attr;
		    for (int i = 0; i < count; i++) {
		      attr = a.getIndex(i);
		      if (attr == lazyloadIndex) {
		    	  jlazyload = a.getBoolean(attr, false);
		      }
		    }
			a.recycle();
			if(jlazyload){
				// The gray background shows behind the empty image until something is loaded.
				this.setBackgroundColor(getContext().getResources().getColor(R.color.gray_3));
			}
		}
	}

	@Override
	public void toFormData(JSONObject totalData) {
		
	}
	
	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
		// A missing or null bound value clears the image.
		Object bind = JSONUtil.getObject(itemData, cfg.jbind, null);
		if (bind != null){
			if(jlazyload){
				if(isAttachedToWindow){
					renderImage(bind);
				} else {
					// Clearing keeps the view from showing a previously rendered image while it is
					// not attached.
					this.setImageDrawable(null);
				}
			} else {
				renderImage(bind);
			}	
		} else {
			this.setImageDrawable(null);
		}
	}
	
	@Override
	public ValidateResult validate(){
		return null;
	}
	
	private void renderImage(Object src){
		if(src != null){
			if(src instanceof String){
				String urlStr = (String)src;
				// The application context ties the load to the application's lifecycle rather than
				// an activity's.
				Glide.with(this.getContext().getApplicationContext())
						.load(urlStr).transition(DrawableTransitionOptions.withCrossFade(200))
						.into(this);

			} else {
				// The cast unboxes an Integer. A non-String value of any other type throws
				// ClassCastException.
				this.setImageResource((int)src);
			}
		}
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
		return false;
	}
}
