// 替代 support-v4 的 ContextCompat (stand-in，r7 没有)：交给框架的 Context
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
