// 替代 ShareSDK 的 Platform (stand-in)：回调里的分享平台
package cn.sharesdk.framework;

public class Platform {
	public static final int ACTION_SHARE = 9;
}
