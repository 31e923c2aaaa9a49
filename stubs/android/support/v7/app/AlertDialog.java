// 替代 support-v7 的 AlertDialog (stand-in)：Builder 就是框架的 android.app.AlertDialog.Builder
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
