/*
 * Strips emoji-like characters from a string with one regular-expression replacement.
 */
package org.selrivo;

public class EmojiFilter {
	// 去掉 emoji (补充平面字符、杂项符号、变体选择符和连接符)
	public static String filterEmoji(String source) {
		return source.replaceAll("[\\x{10000}-\\x{10FFFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}]", "");
	}
}
