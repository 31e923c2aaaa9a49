/*
 * WebView subclass whose constructors both end in the two-argument one, which turns on JavaScript
 * and DOM storage for every instance.
 */
package org.selrivo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

// 应用内浏览器的 WebView：页面要用 JS (getAppShareData 等) 和 DOM storage
public class X5WebView extends WebView {
	public X5WebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}
}
