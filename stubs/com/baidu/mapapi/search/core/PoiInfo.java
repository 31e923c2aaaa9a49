// 替代百度地图检索 SDK 的 PoiInfo (stand-in)：一个地点
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public LatLng location;
	public String address;
	public String name;
}
