// 替代 ShareSDK 的 Wechat 平台 (stand-in)：只有平台名
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}
