// 替代百度统计 (mobstat) 的 StatService (stand-in)：什么也不记录
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void start(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
