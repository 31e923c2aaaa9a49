/*
 * Static helpers for the app: thin wrappers over MyUtil, parsing of prefixed view tags, logout on
 * account-error result codes, building the signature source string from request parameters, date
 * and age formatting, and saving bitmaps, streams and downloads to files. Signature strings are
 * built by sorting parameters by key and joining only their values. File writers create missing
 * parent directories first and close their streams in finally blocks.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import com.elvorio.wsy.items.KeyValueInfo;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.selrivo.MyUtil;

public class Utils {

	public static void hideKeyboard(Context ctx, View v) {
		MyUtil.hideKeyboard(ctx, v);
	}

	public static int convertDipToPixels(Context ctx, float dip) {
		return MyUtil.convertDipToPixels(ctx, dip);
	}

	public static boolean isEmpty(String s) {
		return MyUtil.isEmpty(s);
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getVersionName(Context ctx) {
		return BuildConfig.VERSION_NAME;
	}

	// 标签形如 prefix + 整数, 不符时返回 -1
	public static int getVTagByPreTag(View v, String prefix) {
		return parseTag(v.getTag(), prefix);
	}

	public static int getVTagByPreTag(View v, int key, String prefix) {
		return parseTag(v.getTag(key), prefix);
	}

	private static int parseTag(Object tag, String prefix) {
		String s = MyUtil.getStrFromObj(tag);
		// For prefix "item_", tag "item_12" gives 12, while "row_3" gives -1 because the prefix
		// does not match.
		return s.startsWith(prefix) ? MyUtil.getIntFromString(s.substring(prefix.length())) : -1;
	}

	// -102 冻结, -103 不存在, -104 其他: 提示并退出登录, 返回 true
	public static boolean logout(Context ctx, String result) {
		// Only these three result codes trigger a logout; any other result gives 0 and the method
		// returns false without doing anything.
		int msg = GlobalConst.RESULT_ERROR_DONGJIE.equals(result) ? R.string.result_error_dongjie
				: GlobalConst.RESULT_ERROR_BUCUNZAI.equals(result) ? R.string.result_error_bucunzai
				: GlobalConst.RESULT_ERROR_OTHER.equals(result) ? R.string.result_error_other : 0;
		if (msg == 0) return false;
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		MyUtil.processLogout(ctx);
		return true;
	}

	// 签名原文: 按参数名排序后依次连接参数值
	public static String getRetrofitRequestParamValue(ArrayList<KeyValueInfo> params) {
		// Sorting a copy leaves the caller's list order untouched.
		List<KeyValueInfo> list = new ArrayList<KeyValueInfo>(params);
		Collections.sort(list, new Comparator<KeyValueInfo>() {
			public int compare(KeyValueInfo a, KeyValueInfo b) {
				// Plain String order, so it is case-sensitive: "B" sorts before "a".
				return a.key.compareTo(b.key);
			}
		});
		StringBuilder sb = new StringBuilder();
		// Only values are joined; keys only decide the order, e.g. b=2 and a=1 give "12".
		for (KeyValueInfo info : list) sb.append(MyUtil.getStrFromObj(info.value));
		return sb.toString();
	}

	public static String getRequestParamValueList(RequestParams params) {
		ArrayList<KeyValueInfo> list = new ArrayList<KeyValueInfo>();
		// Splits the text form of params on "&" and each pair at its first "=", so "b=2&a=1" gives
		// "12"; a pair without "=" gets an empty value.
		if (params != null && params.toString().length() > 0) {
			for (String pair : params.toString().split("&")) {
				KeyValueInfo info = new KeyValueInfo();
				int i = pair.indexOf('=');
				info.key = i < 0 ? pair : pair.substring(0, i);
				info.value = i < 0 ? "" : pair.substring(i + 1);
				list.add(info);
			}
		}
		return getRetrofitRequestParamValue(list);
	}

	public static String convertStreamToString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		// All bytes are read before decoding with the given charset.
		return out.toString(charset);
	}

	public static ArrayList<String> getStringArrayFromStr(String s) {
		ArrayList<String> list = new ArrayList<String>();
		// A value that is not valid gives an empty list; "a,b" gives [a, b].
		if (MyUtil.isValid(s)) list.addAll(Arrays.asList(s.split(",")));
		return list;
	}

	public static String getDateYYYYMMDDFromLong(long ms) {
		// Formatted in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	public static long getCurrentDate() {
		return System.currentTimeMillis();
	}

	public static int getAgeFromMili(long birthday) {
		Calendar now = Calendar.getInstance(), b = Calendar.getInstance();
		b.setTimeInMillis(birthday);
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		// One year less if this year's day-of-year has not yet reached the birthday's, e.g. day
		// 100 against a birthday on day 150.
		return now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
	}

	// 朋友圈时间, 同聊天时间
	public static String getPengyouquanDate(Context ctx, long ms) {
		return MyUtil.getChatDateTime(ctx, new Date(ms));
	}

	// 今天 / 昨天 / 日
	public static String getPengyouquanDay(Context ctx, long ms) {
		// Rounds up to whole days before MyUtil.getTodayTimestamp(): 1 ms to 24 h before it gives
		// 1 (yesterday), more gives 2 or above, and at or after it gives 0 or less (today).
		long days = (MyUtil.getTodayTimestamp() - ms + 86399999L) / 86400000L;
		if (days <= 0) return ctx.getString(R.string.label_jintian);
		if (days == 1) return ctx.getString(R.string.label_zuotian);
		// Older days show only the two-digit day of the month.
		return new SimpleDateFormat("dd").format(new Date(ms));
	}

	public static String getPengyouquanYue(Context ctx, long ms) {
		// Abbreviated month name in the app's current locale.
		return new SimpleDateFormat("MMM", ctx.getResources().getConfiguration().locale).format(new Date(ms));
	}

	public static String getOutputMediaFile(long userIdx, int mediaType) {
		// The temp directory is created first; files are named userIdx_millis with .jpg for images
		// and .mp4 for every other type.
		new File(GlobalConst.DIR_TEMP).mkdirs();
		return GlobalConst.DIR_TEMP + userIdx + "_" + System.currentTimeMillis()
				+ (mediaType == GlobalConst.MEDIA_TYPE_IMAGE ? ".jpg" : ".mp4");
	}

	public static void saveBitmap2File(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			// Quality 100 is the highest for lossy formats.
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	public static String postHttpSSL(Context ctx, String url, List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(url);
		// Parameters are sent as a UTF-8 form-urlencoded body and the reply is read as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}

	public static boolean isUsingMobileData(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// True only when an active network exists and it is a mobile connection.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static void downloadImage_with_Get_Force(String url, String filePath) throws IOException {
		// Opens the URL with a default GET and streams it to the file; the input is closed even if
		// saving fails.
		InputStream in = new URL(url).openStream();
		try {
			saveStream(in, filePath);
		} finally {
			in.close();
		}
	}

	public static void saveStream(InputStream in, String path) throws IOException {
		// The absolute form gives a relative path a parent directory to create.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		try {
			copyStream(in, out);
		} finally {
			out.close();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Copies in 8 KB chunks until read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
	}
}
