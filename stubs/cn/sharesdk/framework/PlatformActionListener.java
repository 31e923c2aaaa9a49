// 替代 ShareSDK 的 PlatformActionListener (stand-in)：分享结果回调
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
