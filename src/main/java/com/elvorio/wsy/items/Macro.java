/*
 * Constants naming the local database file and its preset copy in assets.
 */
package com.elvorio.wsy.items;

public class Macro {
	public static final String DB_NAME = "wsy.db";
	public static final String ASSETS_NAME = "wsy.db"; // src/main/assets 中预置的数据库
}
