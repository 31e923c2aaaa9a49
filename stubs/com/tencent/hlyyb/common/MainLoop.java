// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 MainLoop (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.common;

import android.os.Handler;
import android.os.Looper;

// 主线程循环:任务事件经它的 Handler 依次派发
public final class MainLoop {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static Handler getHandler() {
		return handler;
	}
}
