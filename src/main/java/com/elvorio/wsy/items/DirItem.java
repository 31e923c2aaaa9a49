/*
 * Groups a month directory's name and path with the files inside it.
 */
package com.elvorio.wsy.items;

import java.util.ArrayList;

public class DirItem {
	public String dirname = ""; // 月份目录 yyyy-M
	public String dirpath = "";
	public ArrayList<FileItem> files;
}
