package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.faxian.SpListActivity;
import com.elvorio.wsy.haoyou.HaoyouShenqingListActivity;
import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.boot.BootReceiver;
import org.selrivo.boot.DaemonService;
import org.selrivo.getui.GetuiPushIntentService;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

import retrofit2.Call;
import yachatmanage.ChatServer;

// 主界面 (作业 4 5 6 48 57 58 59): 标签、推送、开机保活、我、发现、浏览器、网页标签, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static int phones;
	MyGlobal app;
	JSONObject me;
	Intent started;

	@BeforeClass // 在应用创建 (读 wsy.server) 之前起服务器
	public static void startServer() throws Exception {
		ChatServer.forApp();
	}

	@Before
	public void setUp() throws Exception {
		ChatServer server = ChatServer.forApp();
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath(Macro.DB_NAME);
		db.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open(Macro.ASSETS_NAME)) {
			Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		me = register(server, "我");
		app.user.setPropertys(new org.json.JSONObject(me.toJSONString()));
		app.user.setUserPassword(MD5Util.MD5LC("123456"));
		MyUtil.saveUserInfo(app);
		MyUtil.saveCurrentVersion(app);
		UtilsMe.setIsLogin(app, true);
	}

	// 4: 已登录用户从启动页进主界面, 先是商城 (无原生标签栏); 网页的“首页”按钮显示标签栏; 各标签页都能打开
	@Test
	public void splashToMainTabs() throws Exception {
		Activity a = Robolectric.buildActivity(splashActivity.class).setup().get();
		if (next(a).getComponent().getClassName().equals(GonggaoActivity.class.getName()))
			next(Robolectric.buildActivity(GonggaoActivity.class, started).setup().get());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertTrue(app.mainActivity == main);
		TabHost th = main.getTabHost();
		assertEquals(4, th.getCurrentTab());
		assertEquals(View.GONE, main.getTabWidget().getVisibility());

		TabActivity mall = Robolectric.buildActivity(TabActivity.class, tab(th, 4)).setup().get();
		Intent web = tab(mall.getTabHost(), 0);
		assertTrue(web.getStringExtra("web_load_url").endsWith("mall.html"));
		WebviewTabPageActivity page = Robolectric.buildActivity(WebviewTabPageActivity.class, web).setup().get();
		page.findViewById(R.id.btnClose).performClick();
		idle();
		assertEquals(0, th.getCurrentTab());
		assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());

		for (int i : new int[] { 0, 2, 3 })
			assertNotNull(open(tab(th, i)));
		th.setCurrentTab(1); // 通讯录: 好友申请等入口
		th.getCurrentView().findViewById(R.id.tvNewFriend).performClick();
		assertEquals(HaoyouShenqingListActivity.class.getName(), next(main).getComponent().getClassName());
	}

	// 5: 好友发来消息的推送交给个推回调服务: 存库、主界面消息徽标、通知; 点通知经 notifyActionActivity 回到主界面并打开聊天
	@Test
	public void pushOpensChat() throws Exception {
		JSONObject friend = register(ChatServer.forApp(), "好友");
		call(api(CallUtils.requestAddMsgFriend.class).getCall("41", friend.getString("userToken"), "", me.getString("userIdx"), ""));
		call(api(CallUtils.permitAddMsgFriend.class).getCall("41", me.getString("userToken"), "", friend.getString("userIdx")));
		String msgIdx = call(api(CallUtils.sendMsgFriend.class).getCall(friend.getString("userToken"), "", "你好", "0", "", "1", me.getString("userIdx"))).getString("msgIdx");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		GetuiPushIntentService svc = Robolectric.setupService(GetuiPushIntentService.class);
		svc.onReceiveMessageData(app, new GTTransmitMessage(("{\"pushType\":100,\"msgIdx\":" + msgIdx + ",\"chatType\":1}").getBytes()));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		await(() -> shadowOf(nm).getAllNotifications().size() == 1);
		idle();
		assertEquals("1", ((TextView) main.getTabHost().findViewById(R.id.tvTabBadge)).getText().toString());

		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class, next(Robolectric.buildActivity(notifyActionActivity.class, tap).setup().get())).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(0, main2.getTabHost().getCurrentTab());
		NewsItem item = next(main2).getParcelableExtra("sel_item");
		assertEquals(chattingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(friend.getLongValue("userIdx"), item.targetIdx);
		assertEquals("你好", item.content);
	}

	// 6: 开机后每 10 秒的闹钟, 闹钟启动保活服务
	@Test
	public void bootKeepsDaemonAlive() throws Exception {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(10000, alarm.interval);
		new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// 48: 我: 资料卡; 切换语言重开主界面并停在“我”
	@Test
	public void meTabSwitchesLanguage() throws Exception {
		WodeMainActivity wode = Robolectric.buildActivity(WodeMainActivity.class).setup().get();
		assertEquals("我", ((TextView) wode.findViewById(R.id.tvName)).getText().toString());
		wode.findViewById(R.id.llSelLang).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("en", UtilsMe.getLanguage(app));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(wode)).setup().get();
		assertEquals(3, main.getTabHost().getCurrentTab());
		UtilsMe.setLanguage(app, "zh");
	}

	// 57: 发现: 热门素材列表; 做二维码海报
	@Test
	public void discoverMakesQrPoster() throws Exception {
		SpListActivity sp = Robolectric.buildActivity(SpListActivity.class).setup().get();
		ListView lv = sp.findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		View item = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		item.findViewById(R.id.rlSpTxt).performClick();
		ShareQRCodeActivity qr = Robolectric.buildActivity(ShareQRCodeActivity.class, next(sp)).setup().get();
		assertTrue(started.getStringExtra("share_url").startsWith("http"));
		assertNotNull(((ImageView) qr.findViewById(R.id.activity_share_qrcode_qrcode_iv)).getDrawable());
	}

	// 58: 应用内浏览器: 打开网页, 复制链接
	@Test
	public void browserCopiesLink() throws Exception {
		String url = ChatServer.forApp().url() + "YAChatManage/resources/about.html";
		webviewActivity web = Robolectric.buildActivity(webviewActivity.class, new Intent(app, webviewActivity.class).putExtra("web_load_url", url)).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(url));
		web.findViewById(R.id.loOption).performClick();
		shadowOf(web).receiveResult(next(web), Activity.RESULT_OK, new Intent().putExtra("selected", ActionSheetShareActivity.COPYLINK));
		assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().startsWith(url));
	}

	// 59: 网页标签: 未登录时 JS androidLogin(url, data) 打开登录页并带上返回的网页; 登录后主界面把它转给网页标签
	@Test
	public void webTabLoginReturns() throws Exception {
		UtilsMe.setIsLogin(app, false);
		Intent web = new Intent(app, WebviewTabPageActivity.class).putExtra("web_load_url", ChatServer.forApp().url() + "YAChatManage/resources/mall.html");
		WebviewTabPageActivity page = Robolectric.buildActivity(WebviewTabPageActivity.class, web).setup().get();
		Object js = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
		Method login = js.getClass().getMethod("androidLogin"), back = js.getClass().getMethod("androidLogin", String.class, String.class);
		login.setAccessible(true);
		back.setAccessible(true);
		login.invoke(js); // 页面先调 androidLogin(), 300ms 内再给出返回的网页
		back.invoke(js, "http://shop.example/pay", "{\"id\":\"7\"}");
		idle();
		assertEquals(PasswordLoginActivity.class.getName(), next(page).getComponent().getClassName());
		assertEquals("http://shop.example/pay", started.getStringExtra("login_return_url"));

		MyGlobal.mainLinkInfo = new org.json.JSONObject(call(api(CallUtils.getAppDataInfo.class).getCall("41")).getString("menuInfo")); // 同启动页
		Intent it = new Intent(app, MainActivity.class).putExtra("login_return_url", "http://shop.example/pay").putExtra("login_return_data", "{\"id\":\"7\"}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
		TabActivity mall = Robolectric.buildActivity(TabActivity.class, tab(main.getTabHost(), 4)).setup().get();
		Intent page2 = tab(mall.getTabHost(), 0);
		assertEquals("{\"id\":\"7\"}", page2.getStringExtra("login_return_data"));
		open(page2); // 网页标签把表单数据 POST 回返回的网页
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent it) throws Exception {
		return Robolectric.buildActivity((Class<Activity>) Class.forName(it.getComponent().getClassName()), it).setup().get();
	}

	Intent tab(TabHost th, int i) {
		th.setCurrentTab(i);
		return shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent();
	}

	Intent next(Activity a) {
		await(() -> (started = shadowOf(a).getNextStartedActivity()) != null);
		return started;
	}

	static JSONObject register(ChatServer server, String name) throws Exception {
		String phone = "138" + String.format("%08d", ++phones);
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "1");
		map.put("sendType", "200");
		String smsId = call(api(CallUtils.sendSMS.class).getCall(phone, "41", map)).getString("smsId");
		return call(api(CallUtils.registerUser.class).getCall(phone, name, MD5Util.MD5LC("123456"), server.lastSmsCode(phone), smsId, "", "", "41")).getJSONObject("userInfo");
	}

	static <T> T api(Class<T> c) {
		return RetrofitUtils.createApi(RuntimeEnvironment.getApplication(), c);
	}

	static JSONObject call(Call<ResponseBody> call) throws Exception {
		return JSON.parseObject(call.execute().body().string());
	}

	static void idle() {
		for (int i = 0; i < 10; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void await(BooleanSupplier done) {
		boolean ok = false;
		for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		assertTrue("timed out", ok);
	}
}
