// 替代 cn.swu pulltorefresh 库的 RefreshTime：最近刷新时间存于 SharedPreferences (replacement)
package cn.swu.pulltorefresh;

import android.content.Context;

public class RefreshTime {

	private static final String PREFS = "refresh_time";

	public static String getRefreshTime(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("time", null);
	}

	public static void setRefreshTime(Context context, String time) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("time", time).commit();
	}
}
