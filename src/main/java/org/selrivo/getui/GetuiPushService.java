/*
 * A Service with no logic of its own; binding is refused because onBind returns null.
 */
package org.selrivo.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// 个推的用户推送服务 (PushManager.initialize 的服务类)
public class GetuiPushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
