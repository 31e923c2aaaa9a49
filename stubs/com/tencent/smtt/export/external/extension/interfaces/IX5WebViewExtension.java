// 替代腾讯 X5 的 IX5WebViewExtension (stand-in)：X5 内核扩展接口（替代品没有 X5 内核，不给出实例）
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebViewExtension {
	void setScrollBarFadingEnabled(boolean enabled);
}
