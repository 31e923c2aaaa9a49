/*
 * Checks backend rules through the app's Retrofit interfaces, using api, call, register and the
 * other helpers inherited from ServerTestSupport. The rules covered are SMS codes being single-use
 * and latest-only, a stale token leading the app to log out, and group membership.
 */
package org.selrivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.ServerTestSupport;
import com.elvorio.wsy.UtilsMe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 替代后台的规则 (页面测试走不到的), 经应用自己的 CallUtils 接口调用
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest extends ServerTestSupport {

	// 短信验证码须是最近一次发出的: 被新发的取代的 (旧 smsId) 已过期; 用过即作废 (错码见 AccountTest.wrongSmsCode)
	@Test
	public void supersededOrUsedSmsCodeIsRefused() {
		String phone = register("小红").getString("userPhone");
		// Two sends of type "2" to the same phone; lastSmsCode gives the code from the newer send,
		// and that code is tried with both ids.
		String oldId = sms(phone, "2"), newId = sms(phone, "2"), code = server.lastSmsCode(phone);
		// The old smsId gets -3 even with the right code, the new one succeeds with 1, and a
		// second use of it gets -2.
		assertEquals("-3", call(api(CallUtils.smsLoginUser.class).getCall(phone, code, oldId, "", "41")).getString("result"));
		assertEquals("1", call(api(CallUtils.smsLoginUser.class).getCall(phone, code, newId, "", "41")).getString("result"));
		assertEquals("-2", call(api(CallUtils.smsLoginUser.class).getCall(phone, code, newId, "", "41")).getString("result"));
	}

	// 已退出的 token 得到 -104, 应用 (RetrofitUtils.Request) 提示并走退出登录的路: 清掉用户, 打开登录页
	@Test
	public void staleTokenGets104AndAppLogsOut() throws Exception {
		logIn(register("小刚"));
		// The server-side logout makes the token still held in app.user stale while the app
		// believes it is logged in.
		assertEquals("1", call(api(CallUtils.logoutUser.class).getCall(app.user.getUserToken(), "")).getString("result"));
		final Bundle[] got = new Bundle[1];
		// The handler sets got[0] only if the reply is passed on to the page, which the assertion
		// at the end rules out.
		RetrofitUtils.Request(app, 13, api(CallUtils.getCommentCount.class).getCall(app.user.getUserToken(), ""), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got[0] = m.getData(); }
		});
		// await polls until the logout path has started an activity. The peek leaves the intent
		// for getNextStartedActivity below.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals("com.elvorio.wsy.PasswordLoginActivity", login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("call_type", 0));
		assertEquals(app.getString(R.string.result_error_other), ShadowToast.getTextOfLatestToast());
		assertFalse(UtilsMe.isLogin(app));
		assertEquals(0, app.user.getUserIdx());
		assertNull(got[0]); // 不再交给页面
	}

	// 群只能拉好友; 不是成员的人读不到群消息
	@Test
	public void groupTakesFriendsAndHidesFromOthers() {
		JSONObject a = register("群主"), b = register("群友"), c = register("路人");
		// a and b become friends; c is a friend of neither.
		befriend(a, b);
		// Naming non-friend c as a member is refused with -2, and no group is made.
		assertEquals("-2", call(api(CallUtils.makeMsgGroup.class).getCall(token(a), "", "聊天群", id(c))).getString("result"));
		String group = call(api(CallUtils.makeMsgGroup.class).getCall(token(a), "", "聊天群", id(b))).getString("groupIdx");
		// A new group has no messages, so a member gets an empty list, while an outsider gets -2
		// instead of a list.
		assertEquals(0, list(api(CallUtils.getGroupChatList.class).getCall(token(b), "", "", "1", "0", group)).size());
		assertEquals("-2", call(api(CallUtils.getGroupChatList.class).getCall(token(c), "", "", "1", "0", group)).getString("result"));
	}
}
