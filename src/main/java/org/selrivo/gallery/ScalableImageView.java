/*
 * ImageView that fits its image inside the stored parent size by matrix; parentWidth, parentHeight
 * and the image sizes must be set before initView.
 */
package org.selrivo.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
	public int parentWidth, parentHeight, imageWidth, imageHeight;

	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int width) {
		imageWidth = width;
	}

	public void setImageHeight(int height) {
		imageHeight = height;
	}

	// 图片按父窗口大小等比缩放并居中
	public void initView() {
		// The smaller ratio wins: parent 1080x1920 and image 2000x1000 give 0.54, a 1080x540 image
		// moved down 690 to center it.
		float scale = Math.min((float) parentWidth / imageWidth, (float) parentHeight / imageHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate((parentWidth - imageWidth * scale) / 2, (parentHeight - imageHeight * scale) / 2);
		setImageMatrix(matrix);
	}
}
