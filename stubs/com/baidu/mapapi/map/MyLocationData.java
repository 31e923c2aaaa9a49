// 替代百度地图 SDK 的 MyLocationData (stand-in)：地图上“我的位置”的数据
package com.baidu.mapapi.map;

public class MyLocationData {
	public float accuracy, direction;
	public double latitude, longitude;

	public static class Builder {
		private final MyLocationData data = new MyLocationData();

		public Builder accuracy(float accuracy) {
			data.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			data.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			data.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			data.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return data;
		}
	}
}
