/*
 * Tests the platform chat reached from the messages list, as a freshly registered user with no
 * friends. The first test walks one path through the page: unread badge, message list, the menu
 * bar and its popup, a linked article, and a typed message. The typed message's server copy and
 * its summary on the messages list are both checked. The failure test swaps the send endpoint on
 * the shared HTTP server for one answering 503, and removes it afterwards. Server state is read
 * with platformMsgs(), and texts() flattens rendered rows into one string so content can be
 * searched.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.PTMenuItem;
import com.elvorio.wsy.items.PlatformNewsItem;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.widget.MyPopUpWindow;

// 平台(公众号)聊天 (作业 24): 从消息列表进入, 看消息与图文, 菜单, 打开图文页, 发消息
@RunWith(RobolectricTestRunner.class)
public class PingtaiTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		logIn(register("平台用户"));
	}

	@Test
	public void platformChatFromMessagesList() throws Exception {
		// Three unread platform messages must show as "3" on the messages page.
		app.pingtaiNewCount = 3;
		// The controller is kept so the page can be paused and resumed at the end to refresh its
		// platform row.
		ActivityController<xiaoxiActivity> xc = Robolectric.buildActivity(xiaoxiActivity.class).setup();
		xiaoxiActivity x = xc.get();
		assertEquals("3", x.tvPTCount.getText().toString());
		x.lvList.performItemClick(null, 1, 0); // 列表头: 平台
		// Clicking the platform header must set the app's platform-tab flag.
		assertTrue(app.pingtaiTab);
		pingtaiActivity p = open(next(x));
		await(() -> p.adapter.getCount() > 0 && p.llMenuItems.getChildCount() > 0);
		int n = p.adapter.getCount();
		assertTrue(texts(p).contains(platformMsgs().getJSONObject(0).getString("msgContent")));
		// Opening the platform page hides the unread badge.
		assertEquals(View.GONE, x.tvPTCount.getVisibility());

		// 菜单栏: 有子菜单的一项弹出子菜单, 点其中的图文, 再打开图文里带链接的一篇
		p.findViewById(R.id.ivShowMenu).performClick();
		assertEquals(View.VISIBLE, p.llMenu.getVisibility());
		// Clicks each top-level item that has a submenu. The popup then shows p.selMenu's submenu,
		// with children in the same order as subMenu.
		for (int i = 0; i < p.llMenuItems.getChildCount(); i++)
			if (!((PTMenuItem) p.llMenuItems.getChildAt(i).getTag()).subMenu.isEmpty()) p.llMenuItems.getChildAt(i).performClick();
		ViewGroup popup = (ViewGroup) MyPopUpWindow.Instance().getContentView();
		for (int i = 0; i < p.selMenu.subMenu.size(); i++) {
			assertTrue(texts(popup).contains(p.selMenu.subMenu.get(i).title));
			// Only submenu entries with a news id are clicked, and the test expects this to add
			// exactly one article row.
			if (p.selMenu.subMenu.get(i).newsIdx > 0) popup.getChildAt(i).performClick();
		}
		await(() -> p.adapter.getCount() == n + 1);
		ViewGroup news = (ViewGroup) p.adapter.getView(n, null, p.actualListView).findViewById(R.id.llNews);
		View link = null;
		// Keeps the last article entry with a non-empty linkPath; the test needs at least one.
		for (int i = 0; i < news.getChildCount(); i++) if (!((PlatformNewsItem) news.getChildAt(i).getTag()).linkPath.isEmpty()) link = news.getChildAt(i);
		// texts() yields the first TextView's text first, so the entry's visible text must begin
		// with its title.
		assertTrue(texts(link).startsWith(((PlatformNewsItem) link.getTag()).title));
		link.performClick();
		Intent web = next(p, webviewActivity.class);
		assertEquals(((PlatformNewsItem) link.getTag()).linkPath, web.getStringExtra("web_load_url"));
		// The web page must receive the link and the flag marking it as opened from the platform.
		assertTrue(web.getBooleanExtra("web_from_pt", false));

		p.findViewById(R.id.ivKeyboard).performClick();
		((TextView) p.findViewById(R.id.etContent)).setText("你好平台");
		p.findViewById(R.id.tvSend).performClick();
		await(() -> texts(p).contains("你好平台"));
		JSONArray list = platformMsgs();
		JSONObject last = list.getJSONObject(list.size() - 1);
		assertEquals("你好平台", last.getString("msgContent"));
		// The last server message must be ours, sent by the current user.
		assertEquals(app.user.getUserIdx(), last.getLongValue("senderIdx"));
		// Pausing and resuming the messages page refreshes its platform row, which must now show
		// the sent text.
		xc.pause().resume();
		assertEquals("你好平台", x.tvPtDesc.getText().toString());
	}

	// 服务器不可用时发送失败: 提示网络错误, 输入的文字还原, 列表不变 (服务器没有公开的出错开关: 临时换上答 503 的接口)
	@Test
	public void failedSendKeepsText() throws Exception {
		HttpServer http = serverField("http");
		http.createContext("/YAChatManage/clientAPI/sendMsgPlatform", e -> {
			// A length of -1 sends the 503 with no response body.
			e.sendResponseHeaders(503, -1);
			e.close();
		});
		try {
			pingtaiActivity p = open(pingtaiActivity.class);
			await(() -> p.adapter.getCount() > 0);
			int n = p.adapter.getCount();
			((TextView) p.findViewById(R.id.etContent)).setText("在吗");
			p.findViewById(R.id.tvSend).performClick();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			// A failed send must show the network error toast, put the text back in the input, and
			// leave the list as it was.
			assertEquals(app.getString(R.string.error_msg_network), ShadowToast.getTextOfLatestToast());
			assertEquals("在吗", text(p, R.id.etContent));
			assertEquals(n, p.adapter.getCount());
		} finally {
			// Removes the handler even when an assertion fails, because the server is shared with
			// every later test in the JVM.
			http.removeContext("/YAChatManage/clientAPI/sendMsgPlatform");
		}
	}

	// 相册键: 选的图上传后作为图片消息 (类型 1, extra 高宽比) 发给平台, 服务器存下并能取回文件, 列表里显示为图片
	@Test
	public void albumPictureIsSent() throws Exception {
		pingtaiActivity p = open(pingtaiActivity.class);
		await(() -> p.adapter.getCount() > 0);
		int n = p.adapter.getCount();
		p.findViewById(R.id.chatting_album_btn).performClick();
		// One 40x30 picture, so the message's extra should be 30 / 40 = 0.75.
		shadowOf(p).receiveResult(next(p, MultiImageSelectorActivity.class), Activity.RESULT_OK, picked(picture()));
		await(() -> p.adapter.getCount() == n + 1);
		JSONArray list = platformMsgs();
		JSONObject last = list.getJSONObject(list.size() - 1);
		assertEquals(1, last.getIntValue("fileType"));
		assertEquals("0.75", last.getString("extra"));
		// The uploaded file must be fetchable from the photo URL built from the message content.
		assertEquals(200, responseCode(new URL(NetConfiguration.getPhotoURL(last.getString("msgContent"), 1, 1))));
		assertEquals(last.getString("msgContent"), p.arrItems.get(n).content);
		assertEquals(View.VISIBLE, p.adapter.getView(n, null, p.actualListView).findViewById(R.id.ivItemImage).getVisibility());
	}

	/**
	 * Concatenates the text of every row, each rendered fresh through the adapter.
	 */
	static String texts(pingtaiActivity p) {
		String s = "";
		for (int i = 0; i < p.adapter.getCount(); i++) s += texts(p.adapter.getView(i, null, p.actualListView));
		return s;
	}

	/**
	 * Depth-first walk. A TextView, including its subclasses, contributes its text and a newline.
	 * A ViewGroup contributes its children's text in order, and any other view contributes
	 * nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * Uses the current app user's token, so it follows the last logIn().
	 */
	JSONArray platformMsgs() {
		return list(api(CallUtils.getMsgPlatformList.class).getCall(app.user.getUserToken(), "", "0", "41", ""));
	}
}
