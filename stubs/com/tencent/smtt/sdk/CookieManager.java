// 替代腾讯 X5 的 CookieManager (stand-in)：转给系统的 android.webkit.CookieManager
package com.tencent.smtt.sdk;

public class CookieManager {
	private static final CookieManager instance = new CookieManager();

	public static CookieManager getInstance() {
		return instance;
	}

	public void removeSessionCookie() {
		android.webkit.CookieManager.getInstance().removeSessionCookie();
	}

	public void removeAllCookie() {
		android.webkit.CookieManager.getInstance().removeAllCookie();
	}
}
