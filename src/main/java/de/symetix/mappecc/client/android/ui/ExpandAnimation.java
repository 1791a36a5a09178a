/*
 * Measures a LinearLayout's natural height, collapses it to zero and shows it, then grows its
 * layout height frame by frame up to that height.
 */
package de.symetix.mappecc.client.android.ui;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Expands a hidden accordion container from nothing to its full height.
 */
public class ExpandAnimation extends Animation {

	private LinearLayout view;
	private int targetHeight;

	/**
	 * @param type 0 expands; the only kind there is.
	 */
	public ExpandAnimation(LinearLayout view, int durationMs, int type) {
		this.view = view;
		setDuration(durationMs);
		View parent = (View) view.getParent();
		int width = parent == null ? 0 : parent.getWidth();
		// The width is fixed to the parent's when that is non-zero, else left open; the
		// unconstrained height makes the measurement give the full content height.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, width == 0 ? View.MeasureSpec.UNSPECIFIED
				: View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		targetHeight = view.getMeasuredHeight();
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With targetHeight 300, halfway gives 150; at the end, WRAP_CONTENT replaces the fixed
		// height so the view can still resize.
		view.getLayoutParams().height = interpolatedTime < 1f ? (int) (targetHeight * interpolatedTime)
				: LayoutParams.WRAP_CONTENT;
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
