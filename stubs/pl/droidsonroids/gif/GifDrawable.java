// 替代 android-gif-drawable 的 GifDrawable：显示该资源图片（不逐帧播放），资源读不出时抛 IOException (replacement)
package pl.droidsonroids.gif;

import java.io.IOException;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class GifDrawable extends DrawableWrapper {

	public GifDrawable(Resources res, int id) throws IOException {
		super(load(res, id));
	}

	private static Drawable load(Resources res, int id) throws IOException {
		try {
			return res.getDrawable(id, null);
		} catch (Resources.NotFoundException e) {
			// The library throws NotFoundException itself, while this stub wraps it.
			throw new IOException(e);
		}
	}
}
