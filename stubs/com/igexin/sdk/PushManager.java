// 替代个推 (Getui) SDK 的 PushManager (stand-in)：记下推送服务类和 intent service 类，两者都有后，
// 实例化 app 注册的 GTIntentService，通过 onReceiveClientId 交给它一个生成的 client id；不投递任何推送
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
	private static final PushManager instance = new PushManager();
	/**
	 * The client id is a random UUID made locally, whereas the real SDK obtains it from the Getui
	 * service.
	 */
	private final String clientId = UUID.randomUUID().toString().replace("-", "");
	private Class<?> pushService, intentService;

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context, Class<?> serviceClass) {
		pushService = serviceClass;
		giveClientId(context);
	}

	public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
		intentService = intentServiceClass;
		giveClientId(context);
	}

	private void giveClientId(Context context) {
		if (pushService == null || intentService == null) return;
		try {
			((GTIntentService) intentService.getDeclaredConstructor().newInstance()).onReceiveClientId(context, clientId);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
