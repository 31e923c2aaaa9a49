/*
 * Plain pair of key and value strings. Both stay null until set.
 */
package com.elvorio.wsy.items;

public class KeyValueInfo {
	public String key;
	public String value;
}
