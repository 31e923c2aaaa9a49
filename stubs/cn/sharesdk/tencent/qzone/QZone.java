// 替代 ShareSDK 的 QZone 平台 (stand-in)：只有平台名
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
