// 替代腾讯应用宝自更新 SDK 的 YYBDownloadListener (stand-in)
package com.tencent.tmselfupdatesdk;

public interface YYBDownloadListener {
	void onDownloadYYBStateChanged(String packageName, int state, int errorCode, String errorMsg);

	void onDownloadYYBProgressChanged(String packageName, long receiveDataLen, long totalDataLen);

	void onCheckDownloadYYBState(String packageName, int appState, long receiveDataLen, long totalDataLen);
}
