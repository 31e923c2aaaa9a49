/*
 * Turns any Drawable into a Bitmap, drawing drawables that do not hold a bitmap once onto a new
 * ARGB_8888 canvas.
 */
package org.selrivo.imageview.round;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class RoundedDrawable {
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Returns the drawable's own Bitmap, not a copy.
		if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
		// Color drawables report -1 as their size, so both sides are clamped to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
