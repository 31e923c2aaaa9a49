// 替代个推 (Getui) SDK 的 GTIntentService (stand-in)：app 的推送回调服务的基类，只有 client id 回调（替代品不投递推送）
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GTIntentService extends Service {
	public abstract void onReceiveClientId(Context context, String clientid);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
