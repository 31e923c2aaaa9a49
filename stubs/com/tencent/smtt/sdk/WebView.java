// 替代腾讯 X5 (TBS) 的 WebView (stand-in，渲染器替代品)：就是系统的 android.webkit.WebView，
// 其 HitTestResult、设置、下载监听都用系统的；没有 X5 内核，所以 getX5WebViewExtension() 为 null
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

public class WebView extends android.webkit.WebView {
	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IX5WebViewExtension getX5WebViewExtension() {
		return null;
	}
}
