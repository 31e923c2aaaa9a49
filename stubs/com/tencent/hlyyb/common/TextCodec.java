// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 TextCodec (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// 上报串里的字段以 , ; : 分隔,字段内容按 URL 编码转义(可用 URLDecoder 还原)
public final class TextCodec {
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static String encodeAddress(String address, boolean urlEncode) {
		return urlEncode ? encode(address) : address;
	}
}
