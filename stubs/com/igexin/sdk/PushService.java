// 替代个推 (Getui) SDK 的 PushService (stand-in)：AlarmReceiver 保活启动的推送服务，什么也不做
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
