/*
 * Clips everything the image view draws to a rounded rectangle whose radius subclasses choose
 * through getCornerRadius.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.valretro.juicer.R;

/**
 * JImageView with rounded corners: bound to a URL string or a drawable resource id, clipped to a
 * rounded rectangle.
 */
public class JRoundedImageView extends JImageView {

	/**
	 * Path and RectF are reused on every draw instead of being allocated each frame.
	 */
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public JRoundedImageView(Context context) {
		this(context, null);
	}

	public JRoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.styleable.JRoundedImageView, R.styleable.JRoundedImageView_jlazyload);
	}

	protected JRoundedImageView(Context context, AttributeSet attrs, int[] styleable, int lazyloadIndex) {
		super(context, attrs, styleable, lazyloadIndex);
	}

	/**
	 * Corner radius in px for the given size: 4dp.
	 */
	protected float getCornerRadius(int width, int height) {
		// 4 dp in px, e.g. 12 px at density 3; width and height are unused here but let
		// JCircleImageView derive its radius.
		return 4 * getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		float r = getCornerRadius(getWidth(), getHeight());
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, r, r, Path.Direction.CW);
		// save and restore keep the clip from reaching whatever the parent draws on the same
		// canvas after this view.
		canvas.save();
		canvas.clipPath(clip);
		super.draw(canvas);
		canvas.restore();
	}
}
