/*
 * Rounded image view whose corner radius is half its shorter side.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valretro.juicer.R;

/**
 * JRoundedImageView clipped to a circle (an oval for a view that is not square).
 */
public class JCircleImageView extends JRoundedImageView {

	public JCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs, R.styleable.JCircleImageView, R.styleable.JCircleImageView_jlazyload);
	}

	/**
	 * E.g. a 100 by 60 px view gives 30, so its two short sides become full semicircles.
	 */
	@Override
	protected float getCornerRadius(int width, int height) {
		return Math.min(width, height) / 2f;
	}
}
