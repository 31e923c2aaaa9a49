/*
 * Started-only service: onBind returns null, so nothing can bind to it.
 */
package org.selrivo.boot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// 保活服务：AlarmReceiver 每 10 秒检查，没在运行就启动
public class DaemonService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
