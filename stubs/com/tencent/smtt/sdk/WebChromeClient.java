// 替代腾讯 X5 的 WebChromeClient (stand-in)：把系统 WebView 的 JS 对话框和选文件事件转给以 X5 类型为参数的方法
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient extends android.webkit.WebChromeClient {
	@Override
	public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
		return onJsAlert((WebView) view, url, message, wrap(result));
	}

	@Override
	public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
		return onJsConfirm((WebView) view, url, message, wrap(result));
	}

	@Override
	public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> callback, FileChooserParams params) {
		ValueCallback<Uri> single = uri -> callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
		openFileChooser(single, String.join(",", params.getAcceptTypes()), params.isCaptureEnabled() ? "*" : "");
		return true;
	}

	private static JsResult wrap(final android.webkit.JsResult result) {
		return new JsResult() {
			public void cancel() {
				result.cancel();
			}

			public void confirm() {
				result.confirm();
			}
		};
	}

	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return false;
	}

	public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
		callback.onReceiveValue(null);
	}
}
