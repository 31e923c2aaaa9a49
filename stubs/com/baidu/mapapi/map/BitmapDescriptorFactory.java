// 替代百度地图 SDK 的 BitmapDescriptorFactory (stand-in)
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
