// 替代百度地图 SDK 的 MapStatusUpdate (stand-in)：要移到的中心点，zoom 为 null 时不改缩放
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;
	final Float zoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
