// 替代腾讯 X5 的 ValueCallback (stand-in)：回传一个值（选文件的结果）
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
	void onReceiveValue(T value);
}
