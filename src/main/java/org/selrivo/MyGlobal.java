/*
 * Application object holding process-wide state: static flags and JSON blobs, plus per-instance
 * fields such as the current user, screen metrics, emoticon names and references to live screens.
 * onCreate stores the instance for getInstance, records the package name, hands the build version
 * code to NetConfiguration and initialises the image loader. getInstance returns null before
 * onCreate runs. Other code reaches the same object through getApplicationContext, as the push
 * service does.
 */
package org.selrivo;

import android.app.Activity;
import android.app.Application;

import com.baidu.location.BDLocation;
import com.elvorio.wsy.BuildConfig;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.UserItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.selrivo.db.DBAdapter;
import org.selrivo.net.NetConfiguration;

public class MyGlobal extends Application {
	private static MyGlobal instance;

	public static String PackageName = "";
	public static boolean wifiConnected, picOnlyOnWifi;
	public static boolean HAVE_SMSVERIFICATE; // 是否需要图片验证码
	public static boolean HAVE_REGISTER;
	public static JSONObject SMS_SEND_TIME = new JSONObject();
	public static JSONObject appDataInfo = new JSONObject();
	public static JSONObject mainLinkInfo;

	public UserItem user = new UserItem();
	public DBAdapter dbAdp;
	public boolean isCrashedDating;
	public int SCR_WIDTH, SCR_HEIGHT;
	public float SCR_DENSITY;
	public String cache_path = "";
	/**
	 * names builds numbered drawable names, "f001" to "f016" here and "g001" to "g008" below.
	 */
	public String[] emoticons = names("f", 16); // 4 个字符的 drawable 名
	public String[] emoticons_large = names("g", 8);
	public Activity mainActivity;
	public boolean splash_force, pingtaiTab;
	public int pingtaiNewCount;
	public chattingActivity chatWindow;
	public NewsItem chat_item;
	public List<String> arrBlockFriend = new ArrayList<String>();
	public String webviewUrl;
	public X5WebView webview;
	public BDLocation locData;

	public static MyGlobal getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PackageName = getPackageName();
		NetConfiguration.VERSION_VALUE = BuildConfig.VERSION_CODE;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	private static String[] names(String prefix, int n) {
		String[] arr = new String[n];
		// %03d zero-pads to three digits, so index 0 yields the prefix followed by "001".
		for (int i = 0; i < n; i++) arr[i] = String.format("%s%03d", prefix, i + 1);
		return arr;
	}
}
