/*
 * A plain Gallery that carries a public parentActivity field for other code to set and read.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class ScalableGallery extends Gallery {
	public Activity parentActivity;

	public ScalableGallery(Context context) {
		super(context);
	}

	public ScalableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
