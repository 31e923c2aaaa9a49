// 替代 ShareSDK 的 WechatMoments 平台 (stand-in)：只有平台名
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
