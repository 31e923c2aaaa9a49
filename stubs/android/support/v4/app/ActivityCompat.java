// 替代 support-v4 的 ActivityCompat (stand-in，r7 没有 requestPermissions)：交给框架的 Activity；
// 保留 r7 的 TaskStackBuilder 所用的 startActivities
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class ActivityCompat {
	public static boolean startActivities(Activity activity, Intent[] intents) {
		activity.startActivities(intents);
		return true;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
