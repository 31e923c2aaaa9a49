/*
 * One file entry with its name, its path and a selection flag.
 */
package com.elvorio.wsy.items;

public class FileItem {
	public String filename = "";
	public String filepath = "";
	public boolean isCheck = false;
}
