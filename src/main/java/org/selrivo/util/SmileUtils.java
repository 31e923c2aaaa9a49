/*
 * Names are taken from the application's MyGlobal.emoticons list, so the application context must
 * be a MyGlobal. Each match becomes an ImageSpan covering exactly the matched characters.
 */
package org.selrivo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.selrivo.MyGlobal;

public class SmileUtils {
	// 把文字中的表情代码（表情图片名）换成文字大小的表情图片
	public static Spannable getSmiledText(Context context, String text, float textSize) {
		Spannable spannable = new SpannableString(text);
		Resources res = context.getResources();
		for (String emo : ((MyGlobal) context.getApplicationContext()).emoticons) {
			// Searching resumes after the end of each match, so "aa" is found twice in "aaaa", not
			// three times.
			for (int i = text.indexOf(emo); i > -1; i = text.indexOf(emo, i + emo.length())) {
				// A name with no drawable gives id 0, which getDrawable rejects with an exception.
				Drawable drawable = res.getDrawable(res.getIdentifier(emo, "drawable", context.getPackageName()));
				drawable.setBounds(0, 0, (int) textSize, (int) textSize);
				spannable.setSpan(new ImageSpan(drawable), i, i + emo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
