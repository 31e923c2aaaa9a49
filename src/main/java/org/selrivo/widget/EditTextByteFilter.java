/*
 * Each edit is cut at the first character that would push the total past mMax, and the text
 * outside the edited range is counted as it stands.
 */
package org.selrivo.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;

/**
 * 按字节（GBK，汉字2字节）限制输入长度
 */
public class EditTextByteFilter implements InputFilter {
	public static final int MAX_NAME = 20;
	private int mMax;

	public EditTextByteFilter(int max) {
		mMax = max;
	}

	private static int getBytes(CharSequence s) {
		return s.toString().getBytes(Charset.forName("GBK")).length;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Bytes still free after counting the text kept around the replaced range. For example,
		// with a max of 20 and 19 bytes kept, inserting "a中" keeps only "a".
		int left = mMax - getBytes(dest.subSequence(0, dstart)) - getBytes(dest.subSequence(dend, dest.length()));
		for (int i = start; i < end; i++) {
			left -= getBytes(source.subSequence(i, i + 1));
			if (left < 0) return source.subSequence(start, i);
		}
		return null;
	}
}
