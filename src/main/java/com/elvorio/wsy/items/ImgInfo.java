/*
 * Serializable image slot holding a local file path and a remote URL.
 */
package com.elvorio.wsy.items;

import java.io.Serializable;

// filePath 为空表示 "+" 格
public class ImgInfo implements Serializable {
	private final static long serialVersionUID = 1L;

	public String filePath = "";
	public String fileUrl = "";
}
