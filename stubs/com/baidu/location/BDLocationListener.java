// 替代百度定位 SDK 的 BDLocationListener (stand-in)
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
