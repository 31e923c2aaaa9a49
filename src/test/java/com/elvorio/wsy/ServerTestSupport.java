/*
 * Shared base for the UI tests: it holds the backend, resets the app between tests, gives API
 * access, and provides page-driving helpers. The backend is set up in @BeforeClass into a static
 * field and keeps state across tests, so every test registers fresh users with unique phone
 * numbers. Before each test the app's database is replaced by the asset copy. After each test the
 * main looper is drained so late callbacks land in that test. API calls go through the app's own
 * Retrofit interfaces and run synchronously, and the page helpers rely on Robolectric shadows,
 * with await() polling a condition while looper time advances.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.Macro;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

import retrofit2.Call;
import yachatmanage.ChatServer;

// 各测试类继承的共用部分: 进程内的替代后台 (整个 JVM 一台, 状态共享, 所以每个测试注册自己的用户), 经应用自己的 CallUtils 调它, 操作页面的帮手
public class ServerTestSupport {
	/**
	 * Password hash used by every registered test user, made from the plain text 123456.
	 */
	public static final String PASS = MD5Util.MD5LC("123456");
	static int phones; // 所有测试类共用一个计数: 注册的手机号不会重复
	public static ChatServer server;
	public MyGlobal app;
	public JSONObject me, friend;
	/**
	 * Set by next(a). next(a, expected) returns it after checking the class.
	 */
	public Intent started; // next() 等到的页面

	@BeforeClass // 在应用创建 (读 wsy.server) 之前起服务器
	public static void startServer() throws Exception {
		server = ChatServer.forApp();
	}

	@Before // 同 splashActivity.copyDB: 从 assets 复制数据库
	public void setUpApp() throws Exception {
		// Copies with REPLACE_EXISTING, so each test starts from the asset database rather than
		// the last test's data.
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath(Macro.DB_NAME);
		db.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open(Macro.ASSETS_NAME)) {
			Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After // 让后台线程 (网络, 读图) 的回调落在本测试里, 不落进下一个测试的启动
	public void settle() throws Exception {
		// Stops once five checks in a row find the looper idle, or after 100 rounds of 20 ms
		// sleeps (about 2 s). Any busy check resets the count.
		for (int quiet = 0, i = 0; quiet < 5 && i < 100; i++) {
			Thread.sleep(20);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Increments first, so the first number is "13800000001". The number stays 11 digits while the
	 * counter fits in eight.
	 */
	public static String newPhone() {
		return "138" + String.format("%08d", ++phones);
	}

	public static JSONObject register(String name) {
		return register(name, "");
	}

	// 收短信验证码后注册 (密码 123456, parent 为推荐人手机号), 返回 userInfo
	public static JSONObject register(String name, String parent) {
		// Requests an SMS of type "1" to get an smsId, then reads the code from the server.
		String phone = newPhone(), smsId = sms(phone, "1");
		JSONObject r = call(api(CallUtils.registerUser.class).getCall(phone, name, PASS, server.lastSmsCode(phone), smsId, parent, "", "41"));
		// Asserts result "1", with the server's msg as the failure message.
		assertEquals(r.getString("msg"), "1", r.getString("result"));
		return r.getJSONObject("userInfo");
	}

	// 以我的手机号为推荐人注册 (我的团队成员)
	public JSONObject teamMember(String name) {
		return register(name, me.getString("userPhone"));
	}

	public static String sms(String phone, String type) {
		return call(api(CallUtils.sendSMS.class).getCall(phone, "41", Map.of("type", type))).getString("smsId");
	}

	public static void befriend(JSONObject a, JSONObject b) {
		// Order matters: a sends the request, then b approves it.
		call(api(CallUtils.requestAddMsgFriend.class).getCall("41", token(a), "", id(b), ""));
		call(api(CallUtils.permitAddMsgFriend.class).getCall("41", token(b), "", id(a)));
	}

	// 我 (me) 与好友 (friend) 互为好友, 以我登录
	public void logInWithFriend() throws Exception {
		// Assigns me and friend as it registers them, then logs in as me.
		befriend(me = register("我"), friend = register("好友"));
		logIn(me);
	}

	// 同登录页登录成功: 当前用户, 帐号存入本机与数据库, 已登录
	public void logIn(JSONObject u) throws Exception {
		// Copies the fastjson user into the app's user via org.json, then sets the stored password
		// from userPass.
		app.user.setPropertys(new org.json.JSONObject(u.toJSONString()));
		app.user.setUserPassword(u.getString("userPass"));
		MyUtil.saveUserInfo(app);
		MyUtil.saveCurrentVersion(app);
		DBUtil.updateUser(app, app.user, true);
		UtilsMe.setIsLogin(app, true);
	}

	public static <T> T api(Class<T> c) {
		return RetrofitUtils.createApi(RuntimeEnvironment.getApplication(), c);
	}

	public static JSONObject call(Call<ResponseBody> c) {
		try {
			// Blocks the test thread until the reply arrives, then parses the body as a JSON
			// object.
			return JSON.parseObject(c.execute().body().string());
		} catch (IOException e) {
			// Wrapped unchecked, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	public static JSONArray list(Call<ResponseBody> c) {
		return call(c).getJSONArray("list");
	}

	public static String token(JSONObject u) { return u.getString("userToken"); }

	public static String id(JSONObject u) { return u.getString("userIdx"); }

	public static long idx(JSONObject u) { return u.getLongValue("userIdx"); }

	// 服务器没有公开接口的内部状态 (举报与反馈列表, app data, HTTP 服务)
	@SuppressWarnings("unchecked")
	public static <T> T serverField(String name) throws Exception {
		Field f = ChatServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(server);
	}

	public static int responseCode(URL url) {
		try {
			return ((HttpURLConnection) url.openConnection()).getResponseCode();
		} catch (IOException e) {
			// 0 stands for no connection, so callers can compare against a status such as 200.
			return 0;
		}
	}

	public static void idle() {
		// Advances the main looper's clock by 500 ms in ten 50 ms steps, running the tasks due in
		// each.
		for (int i = 0; i < 10; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	// 推进主线程时钟, 等网络与后台线程, 直到 done
	public static void await(BooleanSupplier done) {
		boolean ok = false;
		// Up to 400 rounds, or 20 s of looper time. The short real sleep lets network and
		// background threads progress. Fails with "timed out" if done never holds.
		for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		assertTrue("timed out", ok);
	}

	// 等 a 启动下一个页面
	public Intent next(Activity a) {
		// Takes the next started intent off the shadow's queue, so each started page is seen once.
		await(() -> (started = shadowOf(a).getNextStartedActivity()) != null);
		return started;
	}

	public Intent next(Activity a, Class<?> expected) {
		// Compares class names from the intent's component.
		assertEquals(expected.getName(), next(a).getComponent().getClassName());
		return started;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent it) {
		try {
			// The intent must name its class explicitly. The activity is built with that intent
			// and taken through setup, and an unknown class fails the test.
			return Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	// 子页面结束后, 把它的结果交回打开它 (用 it) 的页面
	public static void back(Activity parent, Intent it, Activity child) {
		await(child::isFinishing);
		// Delivers the child's result code and data against the same intent that started the
		// child.
		shadowOf(parent).receiveResult(it, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	// a 打开的操作表 (ActionSheetActivity) 里点第一个选项, 等 a 处理完结果
	public void actionSheet(Activity a) {
		// Expects an ActionSheetActivity, then clicks its first option and waits until the
		// parent's progress view hides.
		Intent it = next(a, ActionSheetActivity.class);
		Activity sheet = open(it);
		((ViewGroup) sheet.findViewById(R.id.contentLayout)).getChildAt(0).findViewById(R.id.btnSelect).performClick();
		back(a, it, sheet);
		settled(a);
	}

	// 用户在输入框里打字
	public static void type(Activity a, int id, String s) {
		EditText e = a.findViewById(id);
		// Focus is both requested and set on the shadow, so code that checks the current focus
		// sees this field.
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);
		e.setText(s);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// 等页面的网络请求答完 (等待框收起)
	public static void settled(Activity a) {
		await(() -> a.findViewById(R.id.section_progress).getVisibility() != View.VISIBLE);
	}

	// 确认框点“确定”
	public static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(); // 按钮的回调经主线程消息送达
	}

	// 列表的行数, 不算下拉头等头尾
	public static int rows(ListView lv) {
		// Returns -1 before an adapter exists, so a wait for 0 rows can't pass early.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	// 左滑菜单的第一个按钮 (删除、移出)
	public static void swipeMenu(View row) {
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
	}

	// 一张 40x30 的 PNG
	public String picture() throws IOException {
		// Makes a new temp file in the cache dir on each call. The image is 40x30 and all black,
		// which gives the 0.75 height-to-width ratio the tests expect.
		File f = File.createTempFile("pic", ".png", app.getCacheDir());
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	// 选图页 (MultiImageSelectorActivity) 的结果
	public static Intent picked(String... paths) {
		// Packs the paths under the selector's EXTRA_RESULT key. With no paths this is an empty
		// list.
		return new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, new ArrayList<String>(Arrays.asList(paths)));
	}
}
