// 替代腾讯应用宝自更新 SDK 的 ITMSelfUpdateListener (stand-in)
package com.tencent.tmselfupdatesdk;

import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

public interface ITMSelfUpdateListener {
	void onDownloadAppStateChanged(int state, int errorCode, String errorMsg);

	void onDownloadAppProgressChanged(long receiveDataLen, long totalDataLen);

	void onUpdateInfoReceived(TMSelfUpdateUpdateInfo updateInfo);
}
