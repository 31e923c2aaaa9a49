/*
 * Exercises the main screen and its surroundings under Robolectric: the tab host and web tabs,
 * push handling, boot-time alarm scheduling, the me tab's language switch, the discover list, the
 * in-app browser and the URL block list. setUp logs in a fresh user and puts the server's menu
 * data into MyGlobal.mainLinkInfo, so tests that open MainActivity see the link data a real launch
 * would. Tabs are reached through the tab helper, which selects a tab and returns the intent
 * behind it so the test can open that activity itself.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvorio.wsy.faxian.SpListActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.igexin.sdk.message.GTTransmitMessage;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selrivo.MyGlobal;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.boot.BootReceiver;
import org.selrivo.boot.DaemonService;
import org.selrivo.getui.GetuiPushIntentService;
import org.selrivo.net.CallUtils;

// 主界面 (作业 4 5 6 48 57 58 59): 标签、推送、开机保活、我、发现、浏览器、网页标签, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		// me is reassigned to a freshly registered user; friend stays unset until a test registers
		// it.
		logIn(me = register("我"));
		// menuInfo arrives as a string field and is parsed again as an org.json object, the type
		// MyGlobal.mainLinkInfo holds.
		MyGlobal.mainLinkInfo = new org.json.JSONObject(call(api(CallUtils.getAppDataInfo.class).getCall("41")).getString("menuInfo")); // 同启动页
	}

	// 主界面 (启动页之后, 见 AccountTest.launch) 先是商城 (无原生标签栏); 网页的“首页”按钮显示标签栏; 各标签页都能打开 (通讯录见 ContactsTest.acceptFriendRequest)
	@Test
	public void mainTabs() throws Exception {
		MainActivity main = open(MainActivity.class);
		assertTrue(app.mainActivity == main);
		TabHost th = main.getTabHost();
		// Tab 4 is selected at start with the native tab bar hidden, so the mall page fills the
		// screen.
		assertEquals(4, th.getCurrentTab());
		assertEquals(View.GONE, main.getTabWidget().getVisibility());

		// The mall tab is itself a TabActivity; its first inner tab is the web page loading
		// mall.html.
		TabActivity mall = open(tab(th, 4));
		Intent web = tab(mall.getTabHost(), 0);
		assertTrue(web.getStringExtra("web_load_url").endsWith("mall.html"));
		// After the looper runs, the btnClose button has switched main to tab 0 and shown the tab
		// bar.
		open(web).findViewById(R.id.btnClose).performClick();
		idle();
		assertEquals(0, th.getCurrentTab());
		assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());

		// Tab 1 is skipped here; the remaining tabs must each open.
		for (int i : new int[] { 0, 2, 3 })
			assertNotNull(open(tab(th, i)));
	}

	// 好友发来消息的推送交给个推回调服务: 存库、主界面消息徽标、通知; 点通知经 notifyActionActivity 回到主界面并打开聊天
	@Test
	public void pushOpensChat() throws Exception {
		befriend(friend = register("好友"), me);
		// The message is sent through the API first so the push payload can refer to its real
		// msgIdx.
		String msgIdx = call(api(CallUtils.sendMsgFriend.class).getCall(token(friend), "", "你好", "0", "", "1", id(me))).getString("msgIdx");
		MainActivity main = open(MainActivity.class);

		GetuiPushIntentService svc = Robolectric.setupService(GetuiPushIntentService.class);
		// The payload is handed over as JSON bytes, the form in which the push SDK delivers
		// transmitted data.
		svc.onReceiveMessageData(app, new GTTransmitMessage(("{\"pushType\":100,\"msgIdx\":" + msgIdx + ",\"chatType\":1}").getBytes()));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The notification is posted asynchronously; idling afterwards lets the tab badge update
		// on the main thread.
		await(() -> shadowOf(nm).getAllNotifications().size() == 1);
		idle();
		assertEquals("1", ((TextView) main.getTabHost().findViewById(R.id.tvTabBadge)).getText().toString());

		// The notification's PendingIntent is unwrapped to its saved intent, which opens an
		// intermediate activity; that one starts a new MainActivity while the old one finishes.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity main2 = open(next(open(tap)));
		assertTrue(main.isFinishing());
		assertEquals(0, main2.getTabHost().getCurrentTab());
		NewsItem item = next(main2, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(idx(friend), item.targetIdx);
		assertEquals("你好", item.content);
	}

	// 开机后每 10 秒的闹钟, 闹钟启动保活服务
	@Test
	public void bootKeepsDaemonAlive() throws Exception {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The alarm's PendingIntent is unwrapped and fed straight to AlarmReceiver, since
		// Robolectric does not fire alarms by itself.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(10000, alarm.interval);
		new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// 我: 资料卡; 切换语言重开主界面并停在“我”
	@Test
	public void meTabSwitchesLanguage() throws Exception {
		WodeMainActivity wode = open(WodeMainActivity.class);
		assertEquals("我", ((TextView) wode.findViewById(R.id.tvName)).getText().toString());
		wode.findViewById(R.id.llSelLang).performClick();
		// Item 1 of the language dialog selects English.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("en", UtilsMe.getLanguage(app));
		MainActivity main = open(next(wode));
		assertEquals(3, main.getTabHost().getCurrentTab());
		// Restores zh so the stored language does not stay English.
		UtilsMe.setLanguage(app, "zh");
	}

	// 发现: 热门素材列表; 做二维码海报
	@Test
	public void discoverMakesQrPoster() throws Exception {
		SpListActivity sp = open(SpListActivity.class);
		ListView lv = sp.findViewById(R.id.lvList);
		await(() -> rows(lv) > 0);
		// The first data row sits at the header count, so any list header is skipped.
		View item = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		item.findViewById(R.id.rlSpTxt).performClick();
		ShareQRCodeActivity qr = open(next(sp));
		assertTrue(started.getStringExtra("share_url").startsWith("http"));
		// The QR screen must render a bitmap into its image view.
		assertNotNull(((ImageView) qr.findViewById(R.id.activity_share_qrcode_qrcode_iv)).getDrawable());
	}

	// 应用内浏览器: 打开网页, 复制链接
	@Test
	public void browserCopiesLink() throws Exception {
		String url = server.url() + "YAChatManage/resources/about.html";
		webviewActivity web = open(new Intent(app, webviewActivity.class).putExtra("web_load_url", url));
		assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(url));
		web.findViewById(R.id.loOption).performClick();
		// The share sheet's result is delivered directly with COPYLINK selected instead of driving
		// that screen.
		shadowOf(web).receiveResult(next(web), Activity.RESULT_OK, new Intent().putExtra("selected", ActionSheetShareActivity.COPYLINK));
		assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().startsWith(url));
	}

	// 网页标签: 未登录时 JS androidLogin(url, data) 打开登录页并带上返回的网页; 登录后主界面把它转给网页标签
	// 屏蔽菜单 (以 ; 分隔) 只拦含有其中一项的网址
	@Test
	public void blockMenuMatchesListedUrlsOnly() {
		UtilsMe.setBlockMenu(app, "mall.html; pay.php");
		// The entry after the semicolon carries a leading space, so this URL is blocked only if
		// entries are trimmed before matching; about.html contains neither entry.
		assertTrue(UtilsMe.isBlockUrl(app, "http://a.example/pay.php?id=1"));
		assertFalse(UtilsMe.isBlockUrl(app, "http://a.example/about.html"));
	}

	@Test
	public void webTabLoginReturns() throws Exception {
		// Logging out first makes the page's login call open the login screen.
		UtilsMe.setIsLogin(app, false);
		String pay = server.url() + "YAChatManage/resources/mall.html?pay";
		WebviewTabPageActivity page = open(new Intent(app, WebviewTabPageActivity.class).putExtra("web_load_url", server.url() + "YAChatManage/resources/mall.html"));
		Object js = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
		// The interface object is only known as Object here, so both overloads are found by
		// reflection and made accessible.
		Method login = js.getClass().getMethod("androidLogin"), back = js.getClass().getMethod("androidLogin", String.class, String.class);
		login.setAccessible(true);
		back.setAccessible(true);
		login.invoke(js); // 页面先调 androidLogin(), 300ms 内再给出返回的网页
		back.invoke(js, pay, "{\"id\":\"7\"}");
		// Idling runs the delayed work, so the login screen starts with the return URL attached.
		idle();
		next(page, PasswordLoginActivity.class);
		assertEquals(pay, started.getStringExtra("login_return_url"));

		// Mimics what login hands back to the main screen: the return URL and its form data.
		Intent it = new Intent(app, MainActivity.class).putExtra("login_return_url", pay).putExtra("login_return_data", "{\"id\":\"7\"}");
		MainActivity main = open(it);
		TabActivity mall = open(tab(main.getTabHost(), 4));
		Intent page2 = tab(mall.getTabHost(), 0);
		assertEquals("{\"id\":\"7\"}", page2.getStringExtra("login_return_data"));
		open(page2); // 网页标签把表单数据 POST 回返回的网页
	}

	/**
	 * Selects tab i and returns the content intent registered for it without starting it; callers
	 * open the intent themselves.
	 */
	Intent tab(TabHost th, int i) {
		th.setCurrentTab(i);
		return shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent();
	}
}
