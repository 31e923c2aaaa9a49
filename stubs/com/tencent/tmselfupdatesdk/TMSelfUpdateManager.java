// 替代腾讯应用宝自更新 SDK 的 TMSelfUpdateManager (stand-in，应用商店替代品)：总是回答没有更新——
// 检查时报告商店里的版本就是已安装的版本；不下载任何东西
package com.tencent.tmselfupdatesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

public class TMSelfUpdateManager {
	private static final TMSelfUpdateManager instance = new TMSelfUpdateManager();
	private Context context;
	private ITMSelfUpdateListener listener;

	public static TMSelfUpdateManager getInstance() {
		return instance;
	}

	/**
	 * channelId, yybListener and extra are ignored in this stub.
	 */
	public void init(Context context, String channelId, ITMSelfUpdateListener listener, YYBDownloadListener yybListener, Bundle extra) {
		this.context = context;
		this.listener = listener;
	}

	public void checkSelfUpdate() {
		try {
			PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The listener is called synchronously here, while the real SDK answers after an
			// asynchronous server check.
			listener.onUpdateInfoReceived(new TMSelfUpdateUpdateInfo(installed.versionCode, installed.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public void startSelfUpdate(boolean useYYB) {
	}

	public void destroy() {
		context = null;
		listener = null;
	}
}
