// 替代百度地图 SDK 的 MapStatus (stand-in)：地图中心点和缩放级别
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public LatLng target;
	public float zoom = 12f;
}
