// 替代腾讯 X5 的 JsResult (stand-in)：JS 对话框的结果，cancel() 和 confirm() 转给系统 WebView 的 JsResult
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
	void cancel();

	void confirm();
}
