/*
 * Shows the image clipped to the oval inscribed in the view's bounds, so a square view shows a
 * circle.
 */
package org.selrivo.imageview.round;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形显示的ImageView（头像）
 */
public class RoundedImageView extends ImageView {
	private Path mPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reset on each frame so the path holds only the oval for the current size, instead of
		// piling up ovals from earlier draws.
		mPath.reset();
		mPath.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
