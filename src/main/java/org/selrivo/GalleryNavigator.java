/*
 * Draws a centered row of mSize dots, with the one at mPosition white and the rest grey. The
 * setters only store values; drawing uses them at the next onDraw.
 */
package org.selrivo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面圆点指示器
 */
public class GalleryNavigator extends View {
	private int mSize, mPosition, SPACING = 10, RADIUS = 5;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GalleryNavigator(Context context) {
		super(context);
	}

	public GalleryNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int size) {
		mSize = size;
	}

	public void setSPACING(int spacing) {
		SPACING = spacing;
	}

	public void setRADIUS(int radius) {
		RADIUS = radius;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This is the center of the first dot: half the unused width plus one radius. Width 100, 3
		// dots, radius 5 and spacing 10 give (100 - 30 - 20) / 2 + 5 = 30, so the centers fall at
		// 30, 50 and 70.
		float x = (getWidth() - mSize * 2 * RADIUS - (mSize - 1) * SPACING) / 2f + RADIUS;
		for (int i = 0; i < mSize; i++) {
			mPaint.setColor(i == mPosition ? 0xffffffff : 0xff999999);
			canvas.drawCircle(x + i * (2 * RADIUS + SPACING), getHeight() / 2f, RADIUS, mPaint);
		}
	}
}
