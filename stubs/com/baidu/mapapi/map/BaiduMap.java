// 替代百度地图 SDK 的 BaiduMap (stand-in)：只记录所给的地图状态、覆盖物、信息窗和定位数据，不画地图
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	boolean myLocationEnabled;
	int mapType = MAP_TYPE_NORMAL;
	final MapStatus status = new MapStatus();
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	InfoWindow infoWindow;
	MyLocationData locationData;
	OnMapStatusChangeListener statusListener;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Applies the target at once and never notifies statusListener, unlike the SDK, which animates
	 * and reports the start, progress and finish of a status change.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		status.target = update.target;
		if (update.zoom != null) status.zoom = update.zoom;
	}

	public void clear() {
		overlays.clear();
		infoWindow = null;
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}
}
