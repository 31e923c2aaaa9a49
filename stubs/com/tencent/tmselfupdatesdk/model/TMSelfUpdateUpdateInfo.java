// 替代腾讯应用宝自更新 SDK 的 TMSelfUpdateUpdateInfo (stand-in)：商店里的版本信息（替代品的没有新功能说明）
package com.tencent.tmselfupdatesdk.model;

public class TMSelfUpdateUpdateInfo {
	public int versioncode;
	public String versionname;

	public TMSelfUpdateUpdateInfo(int versioncode, String versionname) {
		this.versioncode = versioncode;
		this.versionname = versionname;
	}

	public String getNewFeature() {
		return "";
	}
}
