/*
 * Walks the app under Robolectric from splashActivity and prints each screen it reaches. Each
 * round prints the current activity's visible text, then waits for the next started intent and
 * builds that activity from it. The walk stops after five rounds, or sooner when no intent
 * arrives. If no intent comes while the welcome pager is visible, it pages to the last page,
 * clicks the start text on the page whose start section shows, and waits again. next() advances
 * the main looper in 100 ms steps so timers and callbacks fire. show() prints a view tree through
 * texts() and also shows a TabActivity's current tab content.
 */
package com.elvorio.wsy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yachatmanage.ChatServer;

// 启动命令 (README): Robolectric 作宿主, 对着本机的替代后台从 splashActivity 启动应用, 打印到达的每个界面和它显示的文字
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Prints which server URL ChatServer.forApp() gives, so the output records the backend
		// this run talked to.
		System.out.println("server " + ChatServer.forApp().url());
		Activity a = Robolectric.buildActivity(splashActivity.class).setup().get();
		// n < 5 caps the walk even if the app keeps starting activities. A null activity, which
		// launch returns when next() found no intent, also ends it.
		for (int n = 0; a != null && n < 5; n++) {
			show(a);
			Intent it = next();
			ViewPager welcome = a.findViewById(R.id.pagerWelcome);
			if (it == null && welcome != null && welcome.getVisibility() == View.VISIBLE) { // 首次安装: 用户翻到欢迎页最后一页, 点“开始”
				// Jumps to index count − 1, e.g. 2 when there are 3 pages. Idling the looper
				// afterwards lets the pager lay out that page before its children are searched.
				welcome.setCurrentItem(welcome.getAdapter().getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("> 翻到欢迎页最后一页, 点开始");
				// The pager holds several pages as children at once, so only the child whose
				// secStart section is visible gets the click.
				for (int i = 0; i < welcome.getChildCount(); i++)
					if (welcome.getChildAt(i).findViewById(R.id.secStart).getVisibility() == View.VISIBLE)
						welcome.getChildAt(i).findViewById(R.id.tvWelcomeStart).performClick();
				it = next();
			}
			a = launch(it);
		}
	}

	Intent next() throws InterruptedException {
		for (int i = 0; i < 100; i++) { // 让计时器和网络回调运行, 最多约 10 秒
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// getNextStartedActivity removes the intent it returns, so each started activity is
			// handed back only once.
			Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (it != null)
				return it;
			// The real sleep gives other threads time to post their results to the main looper
			// before the next idle.
			Thread.sleep(20);
		}
		return null;
	}

	Activity launch(Intent it) throws Exception {
		if (it == null)
			return null;
		// Loads the class named in the intent's component and passes the intent, so the new
		// activity sees its extras. setup() takes it through create, start, resume and visible.
		return Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
	}

	void show(Activity a) throws Exception {
		if (a == null)
			return;
		StringBuilder sb = new StringBuilder();
		texts(a.getWindow().getDecorView(), sb);
		System.out.println("== " + a.getClass().getName() + "\n" + sb);
		if (a instanceof TabActivity) // 宿主替标签页启动它当前的页面
			show(launch(shadowOf(shadowOf(((TabActivity) a).getTabHost()).getCurrentTabSpec()).getContentAsIntent()));
	}

	void texts(View v, StringBuilder sb) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden pages
		// and sections print nothing.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof WebView)
			sb.append("  [网页] ").append(((WebView) v).getUrl()).append('\n');
		// Depth-first recursion lists the texts in layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
