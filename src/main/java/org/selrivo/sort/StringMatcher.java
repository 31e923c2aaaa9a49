/*
 * Upper-cases both strings before the containment test, so an empty keyword matches anything.
 */
package org.selrivo.sort;

public class StringMatcher {
	// value中是否含有keyword（不区分大小写）
	public static boolean match(String value, String keyword) {
		return value.toUpperCase().contains(keyword.toUpperCase());
	}
}
