// 替代百度定位 SDK 的 LocationClientOption (stand-in)：定位参数（替代品的定位不受其影响）
package com.baidu.location;

public class LocationClientOption {
	/**
	 * Only Hight_Accuracy exists here; the SDK also has Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode { Hight_Accuracy }

	boolean openGps, needAddress;
	String coorType;
	int scanSpan;
	LocationMode mode;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}
}
