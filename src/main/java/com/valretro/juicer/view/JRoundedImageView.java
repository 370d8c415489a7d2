package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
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

/**
 * JImageView with rounded corners: bound to a URL string or a drawable resource id, clipped to a
 * rounded rectangle.
 */
public class JRoundedImageView extends ImageView implements JuicerView {

	private boolean jlazyload = false;
	private JuicerViewConfig cfg;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public JRoundedImageView(Context context) {
		super(context);
		cfg = JuicerViewManager.getJviewConfig(this, null, R.styleable.JRoundedImageView);
	}

	public JRoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.styleable.JRoundedImageView, R.styleable.JRoundedImageView_jlazyload);
	}

	protected JRoundedImageView(Context context, AttributeSet attrs, int[] styleable, int lazyloadIndex) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			cfg = JuicerViewManager.getJviewConfig(this, attrs, styleable);
			TypedArray a = context.obtainStyledAttributes(attrs, styleable);
			jlazyload = a.getBoolean(lazyloadIndex, false);
			a.recycle();
			if (jlazyload) {
				this.setBackgroundColor(getContext().getResources().getColor(R.color.gray_3));
			}
		}
	}

	/**
	 * Corner radius in px for the given size: 4dp.
	 */
	protected float getCornerRadius(int width, int height) {
		return 4 * getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		float r = getCornerRadius(getWidth(), getHeight());
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, r, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.draw(canvas);
		canvas.restore();
	}

	@Override
	public void toFormData(JSONObject totalData) {

	}

	@Override
	public void render(JSONObject itemData, boolean isAttachedToWindow) {
		Object bind = JSONUtil.getObject(itemData, cfg.jbind, null);
		// Same rules as JImageView: lazy images load only while attached, missing data clears.
		if (bind != null && (!jlazyload || isAttachedToWindow)) {
			if (bind instanceof String) {
				Glide.with(this.getContext().getApplicationContext())
						.load((String) bind).transition(DrawableTransitionOptions.withCrossFade(200))
						.into(this);
			} else {
				this.setImageResource((int) bind);
			}
		} else {
			this.setImageDrawable(null);
		}
	}

	@Override
	public ValidateResult validate() {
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
	public boolean recursiveOnSelect() {
		return false;
	}
}
