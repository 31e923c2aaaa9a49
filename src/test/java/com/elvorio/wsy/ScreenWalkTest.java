/*
 * Walks the app by touch from a fresh install's splash screen, through the ad page, login,
 * registration and password recovery, into the message, search and settings screens. Each step
 * taps the center of the target control. Each screen it reaches is passed to checkControls, which
 * walks the decor view tree and asserts that every visible clickable view or text field with an id
 * has a nonzero size and lies within the decor bounds. The helpers open, next, idle, await,
 * register, type and started are inherited from ServerTestSupport.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.wode.WodeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.selrivo.MyGlobal;

// 360x740 dp 的手机上从启动页一路点下去: 每屏的按钮和输入框都有大小、在屏幕内, 每一步都是点在按钮位置上的触摸
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest extends ServerTestSupport {

	@Test
	public void walkFromStartByTouch() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// A fresh object makes the await below wait until the splash screen writes filePath again.
		MyGlobal.appDataInfo = new org.json.JSONObject();
		app.getDatabasePath(Macro.DB_NAME).delete(); // 新安装
		splashActivity splash = open(splashActivity.class);
		await(() -> MyGlobal.appDataInfo.has("filePath"));
		ViewPager pager = splash.findViewById(R.id.pagerWelcome);
		// Passing false skips smooth scrolling, so the last page is current once idle returns.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false); // 翻到最后一页
		idle();
		View start = null;
		// The pager holds several pages as children, and only the one whose secStart is visible
		// supplies the start button; if none matches, start stays null and the tap fails.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.secStart).getVisibility() == View.VISIBLE)
				start = pager.getChildAt(i).findViewById(R.id.tvWelcomeStart);
		checkControls(splash);
		Activity ad = open(next(tap(splash, start), GonggaoActivity.class));
		MainActivity main = open(next(tap(ad, R.id.tvTiaoguo), MainActivity.class));

		Activity login = open(next(tap(mallPage(main), R.id.btnClose), PasswordLoginActivity.class)); // 未登录: 首页按钮去登录
		checkControls(login);
		checkControls(open(next(tap(login, R.id.loOption), registerActivity1.class)));
		checkControls(open(next(tap(login, R.id.tvForgetPass), findPassActivity.class)));
		me = register("我");
		type(login, R.id.etPhone, me.getString("userPhone"));
		type(login, R.id.etPass, "123456");
		main = open(next(tap(login, R.id.btnLogin), MainActivity.class));
		tap(mallPage(main), R.id.btnClose); // 已登录: 显示标签栏, 到消息页
		assertEquals(0, main.getTabHost().getCurrentTab());

		next(tap(tabPage(main, 0), R.id.llSearch), xiaoxiSearchActivity.class);
		checkControls(open(started));
		tabPage(main, 2);
		next(tap(tabPage(main, 3), R.id.llSetting), WodeSettingActivity.class);
		checkControls(open(started));
	}

	// 标签页由宿主的标签管理器启动 (同 Start)
	Activity tabPage(android.app.TabActivity host, int tab) {
		TabHost th = host.getTabHost();
		th.setCurrentTab(tab);
		// The tab spec's content intent is read through shadows and opened here, because the test
		// drives activity starts itself.
		Activity a = open(shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent());
		checkControls(a);
		return a;
	}

	// 商城标签里的网页
	Activity mallPage(MainActivity main) {
		return tabPage((android.app.TabActivity) tabPage(main, 4), 0);
	}

	// 可点的控件与输入框: 有宽有高, 在屏幕内 (列表和滚动区里的不算)
	static void checkControls(Activity a) {
		idle();
		View d = a.getWindow().getDecorView();
		check(d, d.getWidth(), d.getHeight());
	}

	static void check(View v, int w, int h) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Views without an id are skipped, since the assertion messages need the id's resource
		// entry name.
		if ((v.isClickable() || v instanceof EditText) && v.getId() != View.NO_ID) {
			int[] l = new int[2];
			v.getLocationOnScreen(l);
			String name = v.getResources().getResourceEntryName(v.getId());
			assertTrue(name + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
			// For example, a button at x=300 that is 80 px wide ends at 380, which fails on a 360
			// px wide decor.
			assertTrue(name + " is off the screen", l[0] >= 0 && l[1] >= 0 && l[0] + v.getWidth() <= w && l[1] + v.getHeight() <= h);
		}
		// Lists, scroll views and pagers are not descended into, because their children may sit
		// outside the visible area.
		if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof ScrollView) && !(v instanceof ViewPager))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				check(((ViewGroup) v).getChildAt(i), w, h);
	}

	static Activity tap(Activity a, int id) {
		return tap(a, a.findViewById(id));
	}

	// 在控件中心按下抬起; 控件被盖住或不在那里时, 点不到它
	static Activity tap(Activity a, View v) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		// For example, a view at (20,100) sized 100x40 is tapped at (70,120).
		float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View d = a.getWindow().getDecorView();
		d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The matching up event comes 50 ms after the down event at the same point; idle then runs
		// the click and any activity it starts before returning.
		d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		return a;
	}
}
