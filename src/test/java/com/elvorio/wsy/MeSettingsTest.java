/*
 * Walks the screens under the me tab under Robolectric against the in-process backend, checking
 * each change both on screen and on the server. setUp registers and logs in me; me() opens the me
 * tab, and go taps a row and opens whatever screen that tap started, so the tests chain go calls
 * to reach nested settings. login signs in again to fetch my current user info straight from the
 * server. The feedback tests read the backend's reports list through serverField to see what was
 * sent.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.wode.MyAlbumActivity;
import com.elvorio.wsy.wode.MyInfoActivity;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;

// 我 (作业 49-56): 从“我”标签进入资料、二维码、设置、隐私、加好友验证、黑名单、意见反馈、关于我们, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MeSettingsTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		logIn(me = register("我"));
	}

	// 改昵称、交友宣言、签名、行业、星座、地区、性别、婚姻、头像, 进相册; 重新登录后照样显示
	@Test
	public void editsProfile() throws Exception {
		MyInfoActivity my = go(me(), R.id.llUserInfo);
		// These three rows are edited through the text-input screen; each result goes back with
		// the intent that opened it.
		int[] edit = { R.id.llName, R.id.llSendSay, R.id.llSign };
		for (int i = 0; i < 3; i++) {
			Activity e = go(my, edit[i]);
			((EditText) e.findViewById(R.id.etCont)).setText("新内容" + i);
			e.findViewById(R.id.loOption).performClick();
			back(my, started, e);
		}
		// Industry and star sign each take the first list entry, which gives 互联网 and 白羊座.
		for (int row : new int[] { R.id.llIndustry, R.id.llStar }) {
			Activity sel = go(my, row);
			ListView lv = sel.findViewById(R.id.lvList);
			await(() -> lv.getCount() > 0);
			lv.performItemClick(null, 0, 0);
			back(my, started, sel);
		}
		// Location: change it, confirm the region dialog, then pick the filled location, which
		// gives 北京市 北京市 东城区.
		Activity loc = go(my, R.id.llLocation);
		loc.findViewById(R.id.change_edit_locate_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		idle();
		loc.findViewById(R.id.filled_edit_locate_ll).performClick();
		back(my, started, loc);
		// Each pair is a row and the dialog option it opens: woman for sex, married for marriage.
		for (int[] pick : new int[][] { { R.id.llSex, R.id.woman_sex_dialog_tv }, { R.id.llMarry, R.id.marry_sex_dialog_tv } }) {
			my.findViewById(pick[0]).performClick();
			ShadowDialog.getLatestDialog().findViewById(pick[1]).performClick();
			settled(my);
		}
		// Expected texts in the same order as the ids read by texts().
		String[] shown = { "新内容0", "新内容1", "新内容2", "互联网", "白羊座", "北京市 北京市 东城区", app.getString(R.string.label_nv), app.getString(R.string.label_yihun) };
		assertArrayEquals(shown, texts(my));

		// The photo row starts a picker whose result is a test picture, then a crop screen whose
		// save uploads it.
		my.findViewById(R.id.llPhoto).performClick();
		shadowOf(my).receiveResult(next(my), Activity.RESULT_OK, picked(picture()));
		Activity crop = open(next(my));
		crop.findViewById(R.id.save).performClick();
		back(my, started, crop);
		URL photo = new URL(UtilsMe.getUserImg(idx(me), false));
		// The upload is checked by waiting until my image URL answers 200.
		await(() -> responseCode(photo) == 200);
		my.findViewById(R.id.llAlbum).performClick();
		next(my, MyAlbumActivity.class);

		// Logging in again fetches fresh user info, so the values must have been stored on the
		// server.
		logIn(login()); // 重启后自动登录
		assertArrayEquals(shown, texts(open(MyInfoActivity.class)));
	}

	// 我的二维码: 保存到本地, 分享里复制链接
	@Test
	public void qrCodeSavedAndLinkCopied() {
		UtilsMe.setScreenW(app, 320); // 启动页记下的屏宽
		Activity qr = go(me(), R.id.llWodeQr);
		idle();
		qr.findViewById(R.id.ivQrSave).performClick();
		await(() -> app.getString(R.string.label_save_successfully).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one file, named qrcode_ and not empty, must land in this month's folder for my
		// idx.
		File[] saved = new File(MyUtil.getMonthPath(app, idx(me), 1, 0L)).listFiles();
		assertTrue(saved.length == 1 && saved[0].getName().startsWith("qrcode_") && saved[0].length() > 0);
		Activity sheet = go(qr, R.id.ivQrShare);
		sheet.findViewById(R.id.llCopyLink).performClick();
		back(qr, started, sheet);
		String link = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
		// The copied link points at checkQRCodeUrl for platform 41, kind 2 and my id.
		assertTrue(link, link.contains("checkQRCodeUrl?platformId=41&kind=2&idx=" + id(me)));
	}

	// 设置: 清除图片缓存
	@Test
	public void settingsClearsImageCache() throws Exception {
		File cached = ImageLoader.getInstance().getDiscCache().get("http://img.example/a.png");
		// The cache folder may not exist yet, so it is created before the file.
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		Activity set = go(me(), R.id.llSetting);
		set.findViewById(R.id.llCache).performClick();
		idle();
		idle();
		assertFalse(cached.exists());
		assertEquals("0", text(set, R.id.tvCacheSize));
	}

	// 隐私与通知: 隐藏手机号、陌生人看朋友圈、免打扰到后台; 声音只在本机
	@Test
	public void privacySwitchesFollowServer() {
		Activity alarm = go(go(me(), R.id.llSetting), R.id.llAlarm);
		// Sound is read before toggling because only its local value can be compared afterwards.
		boolean sound = MyUtil.getBooleanPreferences(app, "voiceMode");
		for (int id : new int[] { R.id.ivHideMobile, R.id.ivCanSee, R.id.ivMsgNotDisturb, R.id.ivMsgSound }) {
			alarm.findViewById(id).performClick();
			settled(alarm);
		}
		JSONObject u = login();
		// Hidden phone shows as security 1, and stranger access as isShowAction 0.
		assertEquals(1, u.getIntValue("security"));
		assertEquals(0, u.getIntValue("isShowAction"));
		assertFalse(u.getBooleanValue("isRemindMaterialMessage"));
		// The sound switch only flips the local voiceMode setting.
		assertEquals(!sound, MyUtil.getBooleanPreferences(app, "voiceMode"));
	}

	// 加好友设置: 允许任何人直接加我为好友 → 申请即成好友; 加我为好友时需要验证 → 申请待我同意
	@Test
	public void addFriendSetting() {
		Activity add = go(go(go(me(), R.id.llSetting), R.id.llAlarm), R.id.llAddFriendSetting);
		add.findViewById(R.id.llAnyCan).performClick();
		await(() -> add.findViewById(R.id.ivAnyCan).getVisibility() == View.VISIBLE);
		// With "anyone can add me", isAddFriend is 1 and a request makes both sides friends at
		// once.
		assertEquals(1, login().getIntValue("isAddFriend"));
		JSONObject a = register("阿甲");
		call(api(CallUtils.requestAddMsgFriend.class).getCall("41", token(a), "", id(me), ""));
		assertEquals(idx(a), list(api(CallUtils.getMsgFriendList.class).getCall(token(me), "")).getJSONObject(0).getLongValue("userIdx"));
		assertEquals(idx(me), list(api(CallUtils.getMsgFriendList.class).getCall(token(a), "")).getJSONObject(0).getLongValue("userIdx"));
		add.findViewById(R.id.llAllCan).performClick();
		await(() -> add.findViewById(R.id.ivAllCan).getVisibility() == View.VISIBLE);
		// With verification required, isAddFriend is 0 and 阿乙's request only waits in my request
		// list.
		assertEquals(0, login().getIntValue("isAddFriend"));
		JSONObject b = register("阿乙");
		call(api(CallUtils.requestAddMsgFriend.class).getCall("41", token(b), "", id(me), ""));
		assertTrue(list(api(CallUtils.getMsgFriendList.class).getCall(token(b), "")).isEmpty());
		assertEquals(idx(b), list(api(CallUtils.requestMsgFriendList.class).getCall(token(me), "")).getJSONObject(0).getLongValue("userIdx"));
	}

	// 黑名单: 左滑“移出”
	@Test
	public void unblocksFriend() throws Exception {
		// Flag "1" puts the new user on my blacklist before the screen opens.
		call(api(CallUtils.setMsgFriendBlack.class).getCall(token(me), "", id(register("坏人")), "1"));
		Activity black = go(go(go(me(), R.id.llSetting), R.id.llAlarm), R.id.llFriend);
		ListView lv = black.findViewById(R.id.lvList);
		ListAdapter list = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter(); // 去掉下拉、上拉的头尾
		await(() -> list.getCount() == 1);
		// Swiping the row and choosing its menu item removes the user from the list and from the
		// server's blacklist.
		swipeMenu(list.getView(0, null, lv));
		await(() -> list.getCount() == 0);
		assertTrue(list(api(CallUtils.getMsgFriendBlackList.class).getCall(token(me), "")).isEmpty());
	}

	// 意见反馈带一张图片
	@Test
	public void feedbackWithImageIsSent() throws Exception {
		Activity fb = go(go(me(), R.id.llSetting), R.id.llVersion);
		((EditText) fb.findViewById(R.id.etContent)).setText("很好用");
		fb.findViewById(R.id.addImage).performClick();
		shadowOf(fb).receiveResult(next(fb), Activity.RESULT_OK, picked(picture()));
		List<JSONObject> reports = serverField("reports");
		// The index before sending is where the new report will appear.
		int before = reports.size();
		fb.findViewById(R.id.btnOK).performClick();
		await(fb::isFinishing);
		JSONObject r = reports.get(before);
		assertEquals("很好用", r.getString("content"));
		// The attached picture is stored under uploads/.
		assertTrue(r.getString("images").startsWith("uploads/"));
	}

	// 没写意见不发送
	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		Activity fb = go(go(me(), R.id.llSetting), R.id.llVersion);
		List<JSONObject> reports = serverField("reports");
		int before = reports.size();
		// With no text typed, sending only shows a toast and keeps the screen open.
		fb.findViewById(R.id.btnOK).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_qingshuru_ninbaoguideyijian), ShadowToast.getTextOfLatestToast());
		assertFalse(fb.isFinishing());
		assertEquals(before, reports.size());
	}

	// 关于我们: 列表来自后台, 点一项打开网页
	@Test
	public void aboutUsOpensPage() {
		Activity about = go(go(me(), R.id.llSetting), R.id.llGuide);
		ListView lv = about.findViewById(R.id.detail_us_lv);
		// The server supplies two entries; the first opens the about page.
		await(() -> lv.getCount() == 2);
		lv.performItemClick(null, 0, 0);
		Intent web = next(about, webviewActivity.class);
		assertTrue(web.getStringExtra("web_load_url").endsWith("resources/about.html"));
	}

	Activity me() {
		return open(WodeMainActivity.class);
	}

	// 点一行, 打开它启动的页面
	<T extends Activity> T go(Activity from, int id) {
		from.findViewById(id).performClick();
		return open(next(from));
	}

	String[] texts(Activity my) {
		// Order matches the expected values in editsProfile.
		int[] ids = { R.id.tvName, R.id.tvSendSay, R.id.tvSign, R.id.tvIndustry, R.id.tvStar, R.id.tvLocation, R.id.tvSex, R.id.tvMarry };
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			s[i] = text(my, ids[i]);
		return s;
	}

	JSONObject login() {
		// Signs in with my phone, PASS and platform 41 to read my current user info.
		return call(api(CallUtils.loginUser.class).getCall(me.getString("userPhone"), PASS, "", "41")).getJSONObject("userInfo");
	}
}
