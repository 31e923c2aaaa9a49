// 替代百度定位 SDK 的 LocationClient (stand-in，设备替代品)：start() 后在主线程把系统属性 wsy.location.lat / wsy.location.lng
// 给出的位置报给各监听器，wsy.location.addr 为“省 市 区”（空格分隔）；未设经纬度时不报告
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		String lat = System.getProperty("wsy.location.lat"), lng = System.getProperty("wsy.location.lng");
		if (lat == null || lng == null) return;
		BDLocation location = new BDLocation();
		location.latitude = Double.parseDouble(lat);
		location.longitude = Double.parseDouble(lng);
		String[] addr = System.getProperty("wsy.location.addr", "").trim().split("\\s+");
		if (addr.length == 3) {
			location.province = addr[0];
			location.city = addr[1];
			location.district = addr[2];
		}
		// Reports once per start call, unlike the SDK, which repeats at the set scan span.
		new Handler(Looper.getMainLooper()).post(() -> {
			for (BDLocationListener listener : listeners)
				if (started) listener.onReceiveLocation(location);
		});
	}

	public void stop() {
		started = false;
	}
}
