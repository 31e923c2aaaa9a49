/*
 * The direction is fixed when the animation is built. A visible view slides its bottom margin down
 * to minus its height and is hidden at the end; any other view is made visible and slides to 0.
 * The view's layout params must be MarginLayoutParams.
 */
package org.selrivo.expand;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 底部面板滑入/滑出：隐藏的面板从bottomMargin滑到0并显示，显示的面板滑到-高度后隐藏
 */
public class ExpandAnimation extends Animation {
	private View mView;
	private ViewGroup.MarginLayoutParams mParams;
	private int mFrom, mTo;
	private boolean mHide;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mView = view;
		mParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mHide = view.getVisibility() == View.VISIBLE;
		mFrom = mParams.bottomMargin;
		mTo = mHide ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear step between the margins, so going from -200 to 0 at half time gives -100.
		mParams.bottomMargin = mFrom + (int) ((mTo - mFrom) * interpolatedTime);
		mView.requestLayout();
		if (interpolatedTime >= 1 && mHide) mView.setVisibility(View.GONE);
	}
}
