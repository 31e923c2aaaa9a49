// 替代百度地图检索 SDK 的 PoiDetailResult (stand-in)：地点详情（本替代品从不给出）
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
	String name, address;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
