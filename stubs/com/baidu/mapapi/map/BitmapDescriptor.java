// 替代百度地图 SDK 的 BitmapDescriptor (stand-in)：记录图标的资源 id
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
