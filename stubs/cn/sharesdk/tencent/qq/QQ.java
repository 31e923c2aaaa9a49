// 替代 ShareSDK 的 QQ 平台 (stand-in)：只有平台名
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
