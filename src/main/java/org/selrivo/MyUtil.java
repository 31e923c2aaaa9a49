/*
 * Static helpers shared by the app's screens. It turns loosely typed JSON values from fastjson or
 * org.json into strings and numbers, formats chat times, builds dialogs and handles the keyboard,
 * and rewrites web URL query strings. It also keeps settings in two private SharedPreferences
 * files. The logged-in user lives in the MyGlobal singleton: loadUserInfo must fill MyGlobal.user
 * before the other user methods read it. The logout methods form a chain, each one doing the step
 * before it first. Screen metrics and cache_path are also written into MyGlobal here.
 */
package org.selrivo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.BuildConfig;
import com.elvorio.wsy.GlobalConst;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.UserItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.smtt.export.external.interfaces.JsResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyUtil {
	/**
	 * PREFER holds general settings, the user JSON, the login phone and password, and versionCode.
	 * SECURE_PREFER is reached only through readSecurePrefer and saveSecurePrefer. Both files are
	 * opened through prefs().
	 */
	private static final String PREFER = "wsyPreferences";
	private static final String SECURE_PREFER = "wsySecurePreferences";

	// ---- 取值转换 (fastjson 与 org.json 的值都可能传入) ----
	public static String getStrFromObj(Object obj) {
		// The JSONObject.NULL sentinel prints as "null", so without this identity check a JSON
		// null would become the text "null" instead of "".
		return (obj == null || obj == org.json.JSONObject.NULL) ? "" : obj.toString();
	}

	public static String getStringFromObj(Object obj) {
		return getStrFromObj(obj);
	}

	public static long getLongFromObj(Object obj) {
		// Numbers convert directly, so a Double 3.9 truncates to 3. Anything else goes through its
		// string form, so "42", " 42 " and "3.9" all parse, while null or unparseable text gives
		// 0.
		return obj instanceof Number ? ((Number) obj).longValue() : getLongFromString(getStrFromObj(obj));
	}

	public static int getIntFromObj(Object obj) {
		// The narrowing cast wraps values outside int range, for example 4294967297L becomes 1.
		return (int) getLongFromObj(obj);
	}

	public static long getLongFromString(String s) {
		try {
			// Long.parseLong rejects decimals and exponents. The fallback parses a double and
			// truncates toward zero: "3.9" → 3, "-2.5" → -2, "1e3" → 1000. A null s throws here
			// and is caught, and the fallback then returns 0.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return (long) getDoubleFromString(s);
		}
	}

	public static int getIntFromString(String s) {
		return (int) getLongFromString(s);
	}

	public static double getDoubleFromString(String s) {
		try {
			// Every failure, including null input, returns 0, so callers cannot tell "0" from
			// unparseable text.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isEmpty(String s) {
		// Only null and "" count as empty; a string of spaces is valid.
		return s == null || s.length() == 0;
	}

	public static boolean isValid(String s) {
		return !isEmpty(s);
	}

	public static String getString(double value, int decimals) {
		// Locale.US keeps the decimal separator a dot on every device locale; getString(3.14159,
		// 2) gives "3.14".
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	// 138****5678
	public static String getEncriptPhone(String phone) {
		// Null and strings shorter than 7 come back unchanged. Otherwise the first 3 and last 4
		// characters stay and the middle becomes exactly four asterisks whatever its length, so
		// "1234567" gives "123****4567".
		if (phone == null || phone.length() < 7) return phone;
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	public static boolean isMobile(String phone) {
		// matches() must cover the whole string: 11 digits, starting with 1 and then 3–9.
		// "12345678901" and "+8613812345678" both fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	public static boolean checkMobileNO(String phone) {
		return isMobile(phone);
	}

	public static String getMD5(String s) {
		return MD5Util.MD5LC(s);
	}

	// ---- 时间 ----
	public static long getNowTimestamp() {
		return System.currentTimeMillis();
	}

	// 今天 0 点 (毫秒), 图片 URL 每天刷新一次
	public static long getTodayTimestamp() {
		// Calendar.getInstance uses the device's default time zone, so this is local midnight.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static Date TimeStamp2Date(String ms) {
		try {
			// Expects milliseconds as text; null or non-numeric input returns null, which
			// getChatDateTime renders as "".
			return new Date(Long.parseLong(ms.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	// 今天: HH:mm; 昨天: 昨天 HH:mm; 今年: MM-dd HH:mm; 更早: yyyy-MM-dd HH:mm
	public static String getChatDateTime(Context ctx, Date date) {
		if (date == null) return "";
		Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
		c.setTime(date);
		String hm = new SimpleDateFormat("HH:mm").format(date);
		// Rounds the gap back from local midnight up to whole days. A message at 23:00 yesterday:
		// (3600000 + 86399999) / 86400000 = 1, so "yesterday". Anything from midnight onward gives
		// 0 or less. 23:00 two days back gives 2 and falls through to a date.
		long days = (getTodayTimestamp() - date.getTime() + 86399999L) / 86400000L;
		if (days <= 0) return hm;
		if (days == 1) return ctx.getString(R.string.label_zuotian) + " " + hm;
		// The year test compares calendar years, not elapsed days, so a message from the last day
		// of the previous year shows the full year even two days later.
		return new SimpleDateFormat(c.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm").format(date);
	}

	// ---- 屏幕、键盘与界面 ----
	public static int convertDipToPixels(Context ctx, float dip) {
		// Adding 0.5 rounds to the nearest pixel for positive values. At density 2.75, 3dip = 8.25
		// → 8 and 10dip = 27.5 → 28.
		return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dip2px(Context ctx, float dip) {
		return convertDipToPixels(ctx, dip);
	}

	public static Drawable createRoundCornerShapeDrawable(float radius, float strokeWidth, String color) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(radius);
		// Color.parseColor throws IllegalArgumentException for an unrecognised color string. The
		// stroke reuses the fill color and its width is truncated to int.
		d.setColor(Color.parseColor(color));
		if (strokeWidth > 0) d.setStroke((int) strokeWidth, Color.parseColor(color));
		return d;
	}

	public static void setupUnits(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		MyGlobal g = MyGlobal.getInstance();
		// Values are captured once from this context; later rotations are not reflected until
		// setupUnits runs again.
		g.SCR_WIDTH = dm.widthPixels;
		g.SCR_HEIGHT = dm.heightPixels;
		g.SCR_DENSITY = dm.density;
	}

	public static void setCachePath(Context ctx) {
		// The trailing slash lets callers append file names directly. The mkdirs result is
		// ignored, so a failure to create the folder is not reported.
		MyGlobal.getInstance().cache_path = GlobalConst.CACHE_DIR + "/";
		new File(GlobalConst.CACHE_DIR).mkdirs();
	}

	public static void hideKeyboard(Context ctx, View v) {
		((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(Context ctx, View v) {
		// The view is focused first because showSoftInput acts on the view that has focus.
		v.requestFocus();
		((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showToast(String msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showQuestionView(Context ctx, String title, String msg, String okText, String cancelText,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		// A null listener leaves that button simply dismissing the dialog.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(okText, ok)
				.setNegativeButton(cancelText, cancel).show();
	}

	// 网页的 confirm() 对话框: 确定交回 confirm, 取消或返回键交回 cancel
	public static void showJsConfirm(Context ctx, String msg, final JsResult result) {
		// Each path settles the JsResult once: a button click dismisses without firing onCancel,
		// and the back key fires only onCancel. The page's confirm() stays blocked until one of
		// them runs.
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.show();
	}

	// close=false: 点按钮后对话框不关闭 (mShowing 置假, dismiss 不生效)
	public static void setDialogCloseState(DialogInterface dialog, boolean close) {
		// Reflection writes Dialog's private mShowing field. Pass true again before calling
		// dismiss yourself. If the field cannot be reached, the error is only printed and the
		// dialog closes as normal.
		try {
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.set(dialog, close);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void postRefreshComplete(final PullToRefreshBase<?> view) {
		// Posting lets callers on any thread end the refresh; onRefreshComplete then runs later on
		// the view's UI thread.
		view.post(new Runnable() {
			public void run() {
				view.onRefreshComplete();
			}
		});
	}

	public static void copyToClipboard(Context ctx, String text) {
		((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
	}

	// 与网络请求相同的 Bundle: type / state / content
	public static void gotoHandler(int type, int state, String content, Handler h) {
		// A null handler silently drops the result; only the data Bundle is filled, and
		// what/arg1/arg2 keep their defaults.
		if (h == null) return;
		Message msg = h.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("state", state);
		b.putString("content", content);
		msg.setData(b);
		h.sendMessage(msg);
	}

	public static void gotoIntentCallPhone(Context ctx, String telUrl) {
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call;
		// telUrl must be a "tel:" URI. No FLAG_ACTIVITY_NEW_TASK is added, so ctx should be an
		// Activity.
		ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)));
	}

	public static void gotoIntentCallEmail(Context ctx, String mailtoUrl, String subject, String body) {
		ctx.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl)).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body));
	}

	public static boolean canConnect(Context ctx, boolean showToast) {
		// getActiveNetworkInfo returns null when there is no network, which counts as not
		// connected.
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean ok = info != null && info.isConnected();
		if (!ok && showToast) Toast.makeText(ctx, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
		return ok;
	}

	// ---- 网页 URL ----
	// 访问商城网页时带上当前用户
	public static String getFangwenUrl(Context ctx, String url, String platformId, long third_userIdx, String openid, String fromuser, String password) {
		// ctx and platformId are not used. The four pairs replace any query parameters of the same
		// names already in the URL.
		return setUrlParams(url, "user_id", "" + third_userIdx, "openid", openid, "fromuser", fromuser, "password", password);
	}

	// 加上分享时带上的推广提成用户id
	public static String getFenxiangUrl(Context ctx, String url, long third_userIdx, String platformId) {
		return setUrlParams(url, "exp_user_id", "" + third_userIdx);
	}

	private static String setUrlParams(String url, String... kv) {
		if (isEmpty(url)) return url;
		Uri uri = Uri.parse(url);
		Uri.Builder b = uri.buildUpon().clearQuery();
		List<String> list = Arrays.asList(kv);
		for (String name : uri.getQueryParameterNames()) { // 保留不在 kv 键 (偶数位) 中的参数
			// getQueryParameter returns only the first value, so a repeated parameter comes back
			// once.
			if (list.indexOf(name) % 2 != 0) b.appendQueryParameter(name, uri.getQueryParameter(name));
		}
		// A null value becomes an empty parameter through getStrFromObj.
		for (int i = 0; i < kv.length; i += 2) b.appendQueryParameter(kv[i], getStrFromObj(kv[i + 1]));
		return b.build().toString();
	}

	// ---- 偏好设置 ----
	private static SharedPreferences prefs(Context ctx, String name) {
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	// 个推 cid 等
	public static String readSecurePrefer(Context ctx, String key) {
		// A missing key reads as "" rather than null.
		return prefs(ctx, SECURE_PREFER).getString(key, "");
	}

	public static void saveSecurePrefer(Context ctx, String key, String value) {
		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		prefs(ctx, SECURE_PREFER).edit().putString(key, value).commit();
	}

	public static boolean getBooleanPreferences(Context ctx, String key) {
		return prefs(ctx, PREFER).getBoolean(key, false);
	}

	// 默认为开 (消息提醒设置)
	public static boolean getBooleanPreferences1(Context ctx, String key) {
		// Same file as getBooleanPreferences; only the default for a missing key differs, true
		// here and false there.
		return prefs(ctx, PREFER).getBoolean(key, true);
	}

	public static void putBooleanPreferences(Context ctx, String key, boolean value) {
		prefs(ctx, PREFER).edit().putBoolean(key, value).commit();
	}

	public static String getStringPreferences(Context ctx, String key) {
		return prefs(ctx, PREFER).getString(key, "");
	}

	public static void putStringPreferences(Context ctx, String key, String value) {
		prefs(ctx, PREFER).edit().putString(key, value).commit();
	}

	// 0 版本未变, 1 升级, 2 新安装
	public static int isStartNewVersion(Context ctx) {
		int saved = prefs(ctx, PREFER).getInt("versionCode", 0);
		// Nothing is stored until saveCurrentVersion runs, so the result stays 2 until then.
		// Stored 12 with a current 13 gives 1, and so does a downgrade.
		return saved == 0 ? 2 : saved == BuildConfig.VERSION_CODE ? 0 : 1;
	}

	public static void saveCurrentVersion(Context ctx) {
		prefs(ctx, PREFER).edit().putInt("versionCode", BuildConfig.VERSION_CODE).commit();
	}

	// ---- 登录用户 ----
	// 用户资料以 JSON 保存, 登录手机号和密码另存
	public static void loadUserInfo(Context ctx) {
		String s = getStringPreferences(ctx, "userInfo");
		// Replaces the global user object outright; an empty store yields a blank UserItem.
		MyGlobal.getInstance().user = isEmpty(s) ? new UserItem() : JSON.parseObject(s, UserItem.class);
		// Phone and password are then overwritten from their own keys, so those keys win over any
		// values inside the JSON.
		loadLoginInfo(ctx);
	}

	public static void loadLoginInfo(Context ctx) {
		UserItem user = MyGlobal.getInstance().user;
		user.setUserPhone(getStringPreferences(ctx, "userPhone"));
		user.setUserPassword(getStringPreferences(ctx, "userPassword"));
	}

	public static void saveUserInfo(Context ctx) {
		// Three separate commits. Because the password also has its own key, clearUserPassword can
		// blank it, and loadLoginInfo will then apply the blank over the JSON.
		putStringPreferences(ctx, "userInfo", JSON.toJSONString(MyGlobal.getInstance().user));
		saveUserPhoneInfo(ctx);
		saveUserPasswordInfo(ctx);
	}

	public static void saveUserPhoneInfo(Context ctx) {
		putStringPreferences(ctx, "userPhone", MyGlobal.getInstance().user.getUserPhone());
	}

	public static void saveUserPasswordInfo(Context ctx) {
		putStringPreferences(ctx, "userPassword", MyGlobal.getInstance().user.getUserPassword());
	}

	public static void clearUserPassword(Context ctx) {
		putStringPreferences(ctx, "userPassword", "");
	}

	// 清除当前用户 (保留手机号)
	public static void processFirstLogout(Context ctx) {
		MyGlobal.getInstance().user.recycle();
		UtilsMe.setIsLogin(ctx, false);
	}

	// 另外关闭所有已打开的页面
	public static void processLogoutWithoutLogin(Context ctx) {
		processFirstLogout(ctx);
		// LocalBroadcastManager delivers only inside this process, to receivers registered with it
		// for this action.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.elvorio.wsy.action.account.logout"));
	}

	// 退出并直接进入登录页
	public static void processLogout(Context ctx) {
		processLogoutWithoutLogin(ctx);
		Intent it = new Intent(ctx, com.elvorio.wsy.PasswordLoginActivity.class);
		it.putExtra("call_type", 1);
		// NEW_TASK lets this start from a non-Activity context; call_type 1 is the extra the login
		// page receives.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	// ---- 文件 ----
	// 某个聊天的文件目录, 其下为 yyyy-M 月份目录
	public static String getChatFilePath(Context ctx, long userIdx, int isGroup, long targetIdx) {
		// Example: user 7, group flag 1, target 42 gives CACHE_DIR/7/1_42/. Unlike getMonthPath,
		// this does not create the folder.
		return GlobalConst.CACHE_DIR + "/" + userIdx + "/" + isGroup + "_" + targetIdx + "/";
	}

	public static String getMonthPath(Context ctx, long userIdx, int isGroup, long targetIdx) {
		// The folder name comes from the current time, not the message's time; "M" has no zero
		// padding, so month 3 gives "-3", not "-03".
		String dir = getChatFilePath(ctx, userIdx, isGroup, targetIdx) + new SimpleDateFormat("yyyy-M").format(new Date()) + "/";
		new File(dir).mkdirs();
		return dir;
	}

	public static String getSavePath(Context ctx) {
		String dir = GlobalConst.CACHE_DIR + "/video/";
		new File(dir).mkdirs();
		return dir;
	}

	public static void copy(String src, String dst) throws IOException {
		// The input stream is closed in finally even when saveStream throws; the IOException still
		// reaches the caller.
		InputStream in = new FileInputStream(src);
		try {
			Utils.saveStream(in, dst);
		} finally {
			in.close();
		}
	}

	public static void move(String src, String dst) throws IOException {
		// renameTo fails across filesystems, so the fallback copies and then deletes the source.
		// If copy throws, the source stays; the delete result is ignored.
		if (!new File(src).renameTo(new File(dst))) {
			copy(src, dst);
			new File(src).delete();
		}
	}

	public static void copyFile(String src, String dst) {
		try {
			// Errors are only printed; callers cannot learn that the copy failed.
			copy(src, dst);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 存到 <外部存储>/<包名>.temp/<fileName>
	public static File saveBitmapFile(Bitmap bitmap, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), MyGlobal.PackageName + ".temp/" + fileName);
		// The File is returned even when saving failed, so check exists() if that matters.
		saveBitmapToFile(bitmap, file.getAbsolutePath());
		return file;
	}

	// 成功返回 true
	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			// JPEG has no alpha channel, so transparent areas do not survive.
			Utils.saveBitmap2File(bitmap, path, Bitmap.CompressFormat.JPEG);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean checkAlreadyDowned(String path) {
		// Only existence is checked; a zero-length file also counts as downloaded.
		return new File(path).exists();
	}
}
