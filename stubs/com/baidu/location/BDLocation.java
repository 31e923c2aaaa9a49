// 替代百度定位 SDK 的 BDLocation (stand-in)：一次定位的结果
package com.baidu.location;

public class BDLocation {
	double latitude, longitude;
	float radius;
	String province, city, district;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * LocationClient.start leaves this at 0, unlike the SDK's accuracy radius.
	 */
	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
