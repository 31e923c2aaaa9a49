// 替代 ShareSDK 的 SinaWeibo 平台 (stand-in)：只有平台名
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
