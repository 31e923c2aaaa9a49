// 替代腾讯 X5 的 WebViewClient (stand-in)：把系统 WebView 的事件转给以 X5 WebView 为参数的同名方法
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient extends android.webkit.WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		return shouldOverrideUrlLoading((WebView) view, url);
	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		onPageStarted((WebView) view, url, favicon);
	}

	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		onPageFinished((WebView) view, url);
	}

	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
		onReceivedError((WebView) view, errorCode, description, failingUrl);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	public void onPageFinished(WebView view, String url) {
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}
}
