/*
 * A VideoView measured at whatever size setDimensions last set, ignoring the parent's constraints
 * and the video's own size; before that call it measures 0 by 0.
 */
package org.selrivo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 固定大小的VideoView
 */
public class CustomVideoView extends VideoView {
	private int mWidth, mHeight;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}
}
