// 替代腾讯 X5 的 CookieSyncManager (stand-in)：转给系统的 android.webkit.CookieSyncManager
package com.tencent.smtt.sdk;

import android.content.Context;

public class CookieSyncManager {
	public static void createInstance(Context context) {
		android.webkit.CookieSyncManager.createInstance(context);
	}
}
