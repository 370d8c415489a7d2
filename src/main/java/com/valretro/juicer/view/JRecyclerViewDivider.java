/*
 * Draws divider strips between RecyclerView items. getItemOffsets opens a gap of size px after
 * each item except the last. onDraw paints a rectangle of the given colour for every attached
 * child, using the same last-item test and orientation check.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider of a given thickness and colour after every item but the last, below it in a vertical
 * list and to its right in a horizontal one.
 */
public class JRecyclerViewDivider extends RecyclerView.ItemDecoration {

	/**
	 * Compared with LinearLayoutManager.VERTICAL; any other value is treated as horizontal.
	 */
	private final int orientation;
	private final int size;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JRecyclerViewDivider(Context context, int orientation, int size, int color) {
		this.orientation = orientation;
		this.size = size;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// The last adapter position gets no gap, so the list ends without a trailing divider.
		if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
			outRect.set(0, 0, 0, 0);
		} else if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, size);
		} else {
			outRect.set(0, 0, size, 0);
		}
	}

	/**
	 * ItemDecoration.onDraw runs before the item views are drawn, so items paint over anything
	 * overlapping them.
	 */
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Skips the same last item that got no gap in getItemOffsets.
			if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) continue;
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.VERTICAL) {
				// Vertical dividers start below the child's bottom margin and span the parent's
				// width inside its padding.
				int top = child.getBottom() + lp.bottomMargin;
				c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
			} else {
				int left = child.getRight() + lp.rightMargin;
				c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
			}
		}
	}
}
