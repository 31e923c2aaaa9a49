/*
 * Robolectric tests for launch, login, registration and account changes, run through the app's own
 * activities against the in-process backend from ServerTestSupport. Each test opens a page, types
 * into fields and clicks. It then takes the started Intent with next() and opens that, or pumps
 * the main looper with await, until or idle while background requests finish. serverLogin and
 * commentCount call the backend API directly to check its state apart from the app. setUp
 * registers a fresh "me" for each test without logging in.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.dlg.VerificateCodeDialog;
import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.wode.WodeSettingActivity;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;

// 启动与帐号 (作业 1 2 3 7-13): 从启动页或用户打开它的页面, 像用户一样输入、点击, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestSupport {

	@Before // 已注册, 未登录
	public void setUp() throws Exception {
		// phone() and the tests read this account's userPhone.
		me = register("我");
	}

	// 首次启动: 从 assets 复制数据库, 个推给出 client id, 取 app data, 欢迎页翻到最后点“立即体验”;
	//    再次启动: 用保存的帐号自动登录, 广告图载入后进广告页
	@Test
	public void launch() throws Exception {
		// Permissions are granted up front so the run does not stop at runtime permission prompts.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// appDataInfo is reset to empty so the wait below sees a freshly fetched "filePath", not
		// one left by another test.
		MyGlobal.appDataInfo = new org.json.JSONObject();
		// Deleting the database forces the copy-from-assets path; assertTrue also fails if no
		// database existed.
		assertTrue(app.getDatabasePath(Macro.DB_NAME).delete());
		splashActivity s = open(splashActivity.class);
		assertTrue(app.getDatabasePath(Macro.DB_NAME).exists());
		assertFalse(MyUtil.readSecurePrefer(app, "wsy_getui_cid").isEmpty());
		until(() -> MyGlobal.appDataInfo.has("filePath") && MyGlobal.SMS_SEND_TIME.has("secondsSmsNum"));
		ViewPager pager = s.findViewById(R.id.pagerWelcome);
		// Jumps to the third welcome page. ViewPager children are not kept in page order, so the
		// loop finds the child whose start section is visible.
		pager.setCurrentItem(2);
		idle();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.secStart).getVisibility() == View.VISIBLE)
				pager.getChildAt(i).findViewById(R.id.tvWelcomeStart).performClick();
		assertTrue(s.isFinishing());
		assertNotNull(shadowOf(s).getNextStartedActivity()); // 广告图已载入时进广告页, 否则进主界面
		// Finishing the welcome flow has saved the current version, so the version check now
		// reports 0.
		assertEquals(0, MyUtil.isStartNewVersion(app));

		// Stored phone and password make the second launch log in automatically.
		MyUtil.putStringPreferences(app, "userPhone", me.getString("userPhone")); // 上次登录时保存的
		MyUtil.putStringPreferences(app, "userPassword", PASS);
		splashActivity s2 = open(splashActivity.class);
		assertEquals(View.VISIBLE, s2.findViewById(R.id.llSplash).getVisibility());
		// until does not advance the fake clock, so the splash countdown cannot start the next
		// page on its own.
		until(() -> UtilsMe.isLogin(app) && shadowOf(s2).peekNextStartedActivity() != null);
		assertEquals(GonggaoActivity.class.getName(), shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
		assertEquals(idx(me), app.user.getUserIdx());
	}

	// 广告页: “跳过Ns”倒数; 点广告图进主界面并打开广告链接
	@Test
	public void launchAd() throws Exception {
		// Fills appDataInfo from the server's splashInfo, the same way the splash page does.
		MyGlobal.appDataInfo = new org.json.JSONObject(call(api(CallUtils.getAppDataInfo.class).getCall("41")).getString("splashInfo")); // 同启动页
		GonggaoActivity g = open(GonggaoActivity.class);
		// The countdown text starts at 3s; one second of fake time moves it to 2s.
		assertEquals(app.getString(R.string.label_tiaoguo) + "3s", text(g, R.id.tvTiaoguo));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(app.getString(R.string.label_tiaoguo) + "2s", text(g, R.id.tvTiaoguo));
		g.findViewById(R.id.ivImg).performClick();
		// next() takes the most recently started Intent first, so the web page comes before
		// MainActivity.
		assertEquals(MyGlobal.appDataInfo.getString("linkPath"), next(g, webviewActivity.class).getStringExtra("web_load_url"));
		next(g, MainActivity.class); // 先开主界面, 其上再开网页 (后开的先取出)
		assertTrue(g.isFinishing());
	}

	// 注册页的《用户协议》在应用内浏览器里打开, 服务器给出协议页
	@Test
	public void agreement() throws Exception {
		registerActivity1 r = open(registerActivity1.class);
		r.findViewById(R.id.to_user_aggrement).performClick();
		webviewActivity w = open(next(r, webviewActivity.class));
		String url = shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl();
		// The page must be served by the in-process server and actually answer 200.
		assertTrue(url, url.startsWith(server.url() + "YAChatManage/clientAPI/viewHtml5"));
		assertEquals(200, responseCode(new URL(url)));
	}

	// 手机号+密码登录进主界面, 帐号存入本机; 再开登录页, 下拉保存的帐号, 断网时点它用本机数据库登录
	@Test
	public void passwordLogin() throws Exception {
		PasswordLoginActivity p = login(phone(), "123456");
		next(p, MainActivity.class);
		// The login page finishes with result code 1 (RESULT_FIRST_USER), not RESULT_OK.
		assertEquals(1, shadowOf(p).getResultCode());
		assertTrue(UtilsMe.isLogin(app));

		MyUtil.processFirstLogout(app);
		p = open(PasswordLoginActivity.class);
		p.findViewById(R.id.ivAccountLog).performClick();
		ListView lv = p.findViewById(R.id.lvList);
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(phone(), text(lv.getAdapter().getView(0, null, lv), R.id.tvItemName));
		// With no active network, MyUtil.canConnect reports false.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		lv.performItemClick(null, 0, 0);
		next(p, MainActivity.class);
		assertEquals("我", app.user.getUserName());
		assertTrue(UtilsMe.isLogin(app));
	}

	// 登录页“短信验证码登录”; 服务器要图形验证码 (-203) 时弹出验证码框, 输对后发短信, 用短信验证码登录
	@Test
	public void smsLoginWithCaptcha() throws Exception {
		PasswordLoginActivity p = open(PasswordLoginActivity.class);
		p.findViewById(R.id.tv_msg_login).performClick();
		MsgLgoinActivity m = open(next(p, MsgLgoinActivity.class));
		captcha(true);
		// The captcha switch and the HAVE_SMSVERIFICATE global are reset in finally so a failing
		// assertion cannot leak them into other tests.
		try {
			type(m, R.id.etPhone, phone());
			m.findViewById(R.id.btnGet).performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof VerificateCodeDialog
					&& ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_codeimage_verificatecode_iv)).getDrawable() != null);
			// The dialog is read only after its code image has loaded; the correct text comes from
			// the backend's record for this phone.
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.dialog_input_verificatecode_et)).setText(server.lastImageCode(phone()));
			d.findViewById(R.id.dialog_confirm_verificatecode_tv).performClick();
			sent(m);
			assertFalse(d.isShowing());
		} finally {
			captcha(false);
			MyGlobal.HAVE_SMSVERIFICATE = false;
		}
		type(m, R.id.etPass, server.lastSmsCode(phone()));
		m.findViewById(R.id.btnLogin).performClick();
		next(m, MainActivity.class);
		assertEquals(idx(me), app.user.getUserIdx());
		assertEquals(1, shadowOf(m).getResultCode());
	}

	// 登录页“注册” → 填手机号收短信 → 填验证码、密码、昵称、推荐人 → 注册并登录进主界面
	@Test
	public void register() throws Exception {
		// Set by hand because this test skips the splash page.
		MyGlobal.HAVE_REGISTER = true; // 启动页按 app data 的 openRegistration 设
		PasswordLoginActivity p = open(PasswordLoginActivity.class);
		p.findViewById(R.id.loOption).performClick();
		registerActivity1 r1 = open(next(p, registerActivity1.class));
		String phone = newPhone();
		type(r1, R.id.etPhone, phone);
		r1.findViewById(R.id.btnNext).performClick();
		registerActivity2 r2 = open(next(r1));
		assertEquals("+86 " + phone, text(r2, R.id.tvPhone));
		type(r2, R.id.etCode, server.lastSmsCode(phone));
		type(r2, R.id.etPassword, "123456");
		type(r2, R.id.etPasswordAgain, "123456");
		type(r2, R.id.etNickname, "新人");
		// The referrer is "me", checked later through getParentPhone.
		type(r2, R.id.etParent, phone());
		r2.findViewById(R.id.btnRegister).performClick();
		next(r2, MainActivity.class);
		assertEquals("新人", app.user.getUserName());
		assertEquals(phone(), app.user.getParentPhone());
		// The new account is checked by a direct server login, independent of app state.
		assertEquals("1", serverLogin(phone, "123456").getString("result"));
	}

	// 登录页“忘记密码”: 短信验证后设新密码, 新密码能登录
	@Test
	public void findPassword() throws Exception {
		PasswordLoginActivity p = open(PasswordLoginActivity.class);
		p.findViewById(R.id.tvForgetPass).performClick();
		findPassActivity f = open(next(p, findPassActivity.class));
		type(f, R.id.etPhone, phone());
		f.findViewById(R.id.btnGet).performClick();
		sent(f);
		type(f, R.id.etCode, server.lastSmsCode(phone()));
		type(f, R.id.etPassword, "654321");
		type(f, R.id.etPassConfirm, "654321");
		f.findViewById(R.id.btnOK).performClick();
		await(f::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals("1", serverLogin(phone(), "654321").getString("result"));
	}

	// 修改登录密码: 输原密码改新密码, 退出并打开登录页; “忘记密码”经短信重设, 回来时修改页也关掉
	@Test
	public void changePassword() throws Exception {
		logIn(me);
		ChangeLoginPassActivity c = open(ChangeLoginPassActivity.class);
		type(c, R.id.activity_old_password_et, "123456");
		type(c, R.id.activity_new_password_et, "654321");
		type(c, R.id.activity_new_password_confirm_et, "654321");
		c.findViewById(R.id.activity__confirm_bt).performClick();
		// call_type 1 is the same extra MyUtil.processLogout puts on the login Intent.
		assertEquals(1, next(c, PasswordLoginActivity.class).getIntExtra("call_type", 0));
		assertTrue(c.isFinishing());
		assertFalse(UtilsMe.isLogin(app));

		// The app logs in again from the server's response, because the stored password is now out
		// of date.
		logIn(serverLogin(phone(), "654321").getJSONObject("userInfo"));
		c = open(ChangeLoginPassActivity.class);
		c.findViewById(R.id.activity_forget_password_tv).performClick();
		Intent it = next(c, ForgetPasswordActivity.class);
		ForgetPasswordActivity f = open(it);
		assertEquals(phone(), text(f, R.id.activity_userphone_tv));
		f.findViewById(R.id.btnGet).performClick();
		sent(f);
		type(f, R.id.etCode, server.lastSmsCode(phone()));
		type(f, R.id.etPassword, "111111");
		type(f, R.id.etPassConfirm, "111111");
		f.findViewById(R.id.btnOK).performClick();
		back(c, it, f);
		assertTrue(c.isFinishing());
		assertEquals("1", serverLogin(phone(), "111111").getString("result"));
	}

	// 设置 ▸ 手机号: 先验证原手机号的短信, 再给新手机号发短信并换绑, 退出后用新手机号登录
	@Test
	public void changePhone() throws Exception {
		logIn(me);
		WodeSettingActivity set = open(WodeSettingActivity.class);
		set.findViewById(R.id.llMobile).performClick();
		ChangephoneConfirmActivity c = open(next(set, ChangephoneConfirmActivity.class));
		assertEquals(phone(), text(c, R.id.tvPhoneLarge));
		type(c, R.id.etCode, "");
		c.findViewById(R.id.btnGet).performClick();
		sent(c);
		type(c, R.id.etCode, server.lastSmsCode(phone()));
		c.findViewById(R.id.next).performClick();
		ChangeNewPhoneConfirmedActivity n = open(next(c));
		String phone = newPhone();
		type(n, R.id.etPhone, phone);
		n.findViewById(R.id.btnGet).performClick();
		sent(n);
		type(n, R.id.activity_input_phone_et, server.lastSmsCode(phone));
		n.findViewById(R.id.next).performClick();
		next(n, PasswordLoginActivity.class);
		// The new number becomes the stored login phone.
		assertEquals(phone, MyUtil.getStringPreferences(app, "userPhone"));
		assertEquals("1", serverLogin(phone, "123456").getString("result"));
	}

	// 设置 ▸ 帐号管理: 切换到本机保存的另一个帐号 (原登录作废), 编辑里删掉一个, 退出登录回到登录页
	@Test
	public void switchAccounts() throws Exception {
		JSONObject other = register("小号");
		// Logging in as the other account, then "me", leaves two local accounts with "me" current,
		// shown at row 0.
		logIn(other); // 先后在本机登录过两个帐号
		logIn(me);
		// The old token is kept so the test can check that the server stops accepting it.
		String token = app.user.getUserToken();
		accountActivity a = open(accountActivity.class);
		LinearLayout ll = a.findViewById(R.id.llAccount);
		assertEquals(2, ll.getChildCount());
		assertEquals(View.VISIBLE, ll.getChildAt(0).findViewById(R.id.ivItemCheck).getVisibility());
		ll.getChildAt(1).performClick();
		// Waits until the current user has switched and the old token's comment-count request
		// returns "-104".
		await(() -> app.user.getUserIdx() == idx(other) && "-104".equals(commentCount(token)));
		assertEquals(View.VISIBLE, ll.getChildAt(1).findViewById(R.id.ivItemCheck).getVisibility());

		a.findViewById(R.id.loOption).performClick();
		accountEditActivity e = open(next(a, accountEditActivity.class));
		ListView lv = e.findViewById(R.id.account_lv);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivItemCheck).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		// The remaining local record is "小号", so the row removed was "me".
		assertEquals("小号", DBUtil.readUserList(app).get(0).getUserName());

		String token2 = app.user.getUserToken();
		a.findViewById(R.id.llLogout).performClick();
		next(a, PasswordLoginActivity.class);
		assertFalse(UtilsMe.isLogin(app));
		// After logout, the token in use before it also returns "-104".
		assertEquals("-104", commentCount(token2));
	}

	// 手机号没填: 提示输入手机号, 不发请求
	@Test
	public void emptyPhone() throws Exception {
		PasswordLoginActivity p = login("", "123456");
		assertEquals(p.getString(R.string.msg_qingshuru_shoujihaoma), ShadowToast.getTextOfLatestToast());
		idle();
		// No page was started, so the login request never ran.
		assertNull(shadowOf(p).getNextStartedActivity());
		assertTrue(p.findViewById(R.id.btnLogin).isEnabled());
	}

	// 密码错误: 显示服务器的“密码错误”, 留在登录页
	@Test
	public void wrongPassword() throws Exception {
		PasswordLoginActivity p = login(phone(), "654321");
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		assertNull(shadowOf(p).getNextStartedActivity());
		assertTrue(p.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(p.isFinishing());
	}

	// 短信验证码错误: 显示“验证码错误”, 不登录
	@Test
	public void wrongSmsCode() throws Exception {
		MsgLgoinActivity m = open(MsgLgoinActivity.class);
		type(m, R.id.etPhone, phone());
		m.findViewById(R.id.btnGet).performClick();
		sent(m);
		// The wrong code is chosen so it can never equal the real one: "111111" if the real code
		// is "000000", otherwise "000000".
		type(m, R.id.etPass, server.lastSmsCode(phone()).equals("000000") ? "111111" : "000000");
		m.findViewById(R.id.btnLogin).performClick();
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		assertNull(shadowOf(m).getNextStartedActivity());
		assertFalse(m.isFinishing());
	}

	String phone() {
		return me.getString("userPhone");
	}

	PasswordLoginActivity login(String phone, String pass) {
		PasswordLoginActivity p = open(PasswordLoginActivity.class);
		type(p, R.id.etPhone, phone);
		type(p, R.id.etPass, pass);
		p.findViewById(R.id.btnLogin).performClick();
		return p;
	}

	// 短信已发出: “获取验证码”按钮变成倒数, 不可再点
	static void sent(Activity a) {
		await(() -> !a.findViewById(R.id.btnGet).isEnabled());
	}

	static JSONObject serverLogin(String phone, String pass) {
		// Hashes with MD5Util.MD5LC, as MyUtil.getMD5 does, so the backend checks the credentials
		// the way the app sends them.
		return call(api(CallUtils.loginUser.class).getCall(phone, MD5Util.MD5LC(pass), "", "41"));
	}

	static String commentCount(String token) {
		return call(api(CallUtils.getCommentCount.class).getCall(token, "")).getString("result");
	}

	// 不推进时钟地等 (启动页的 5 秒倒计时不走), 只等网络与图片线程
	static void until(BooleanSupplier done) {
		// Up to 400 rounds of idling the main looper plus 10 ms of real sleep, at least about 4 s.
		// Queued tasks run without moving fake time, and the sleep lets background threads
		// progress.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// Re-checks once more so a timeout fails with the message "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	// 服务器的图形验证码开关 (app data 的 smsConfig.isOpenImgValidation; 没有公开接口)
	void captcha(boolean on) throws Exception {
		// Changes the backend's live app data in place, so the next request sees it; callers must
		// switch it back off, as smsLoginWithCaptcha does in finally.
		JSONObject data = serverField("data");
		data.getJSONObject("appData").getJSONObject("smsConfig").put("isOpenImgValidation", on);
	}
}
