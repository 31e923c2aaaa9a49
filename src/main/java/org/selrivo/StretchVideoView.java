/*
 * A VideoView that ignores the video's own size when measuring, so it takes the full space its
 * parent offers.
 */
package org.selrivo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父容器的VideoView
 */
public class StretchVideoView extends VideoView {
	public StretchVideoView(Context context) {
		super(context);
	}

	public StretchVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the given 0 only
		// when the spec is UNSPECIFIED.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
