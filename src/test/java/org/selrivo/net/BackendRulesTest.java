package org.selrivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;

import retrofit2.Call;
import yachatmanage.ChatServer;

// 替代后台的规则, 经应用自己的 CallUtils 接口与 RetrofitUtils 调用, 与各页面相同
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {
	static final String PASS = MD5Util.MD5LC("123456");
	static int phones;
	static ChatServer server;
	MyGlobal app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ChatServer.forApp(); // 须在 NetConfiguration 载入之前
	}

	@Before
	public void setUp() {
		app = (MyGlobal) RuntimeEnvironment.getApplication();
	}

	@Test
	public void registerThenLoginWithRightAndWrongPassword() {
		String phone = register("小明").getString("userPhone");
		JSONObject ok = call(18, api(CallUtils.loginUser.class).getCall(phone, PASS, "", "41"));
		assertEquals("1", ok.getString("result"));
		assertEquals(PASS, ok.getJSONObject("userInfo").getString("userPass"));
		assertEquals("小明", ok.getJSONObject("userInfo").getString("userName"));
		JSONObject wrong = call(18, api(CallUtils.loginUser.class).getCall(phone, MD5Util.MD5LC("654321"), "", "41"));
		assertEquals("-2", wrong.getString("result"));
		assertEquals("密码错误", wrong.getString("msg"));
	}

	// 验证码须是最近一次发出的: 错的不行, 被新发的取代的(旧 smsId)已过期
	@Test
	public void wrongOrSupersededSmsCodeIsRefused() {
		String phone = register("小红").getString("userPhone");
		String oldId = sms(phone, "2", "100"), newId = sms(phone, "2", "100"), code = server.lastSmsCode(phone);
		assertEquals("-2", call(38, api(CallUtils.smsLoginUser.class).getCall(phone, code.equals("000000") ? "111111" : "000000", newId, "", "41")).getString("result"));
		assertEquals("-3", call(38, api(CallUtils.smsLoginUser.class).getCall(phone, code, oldId, "", "41")).getString("result"));
		assertEquals("1", call(38, api(CallUtils.smsLoginUser.class).getCall(phone, code, newId, "", "41")).getString("result"));
		assertEquals("-2", call(38, api(CallUtils.smsLoginUser.class).getCall(phone, code, newId, "", "41")).getString("result")); // 用过即作废
	}

	// 已退出的 token 得到 -104, 应用提示并走退出登录的路: 清掉用户, 打开登录页
	@Test
	public void staleTokenGets104AndAppLogsOut() throws Exception {
		JSONObject me = register("小刚");
		app.user.setPropertys(new org.json.JSONObject(me.toJSONString()));
		UtilsMe.setIsLogin(app, true);
		assertEquals("1", call(21, api(CallUtils.logoutUser.class).getCall(app.user.getUserToken(), "")).getString("result"));
		final Bundle[] got = new Bundle[1];
		RetrofitUtils.Request(app, 13, api(CallUtils.getCommentCount.class).getCall(app.user.getUserToken(), ""), handler(got));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals("com.elvorio.wsy.PasswordLoginActivity", login.getComponent().getClassName());
		assertEquals(1, login.getIntExtra("call_type", 0));
		assertEquals(app.getString(R.string.result_error_other), ShadowToast.getTextOfLatestToast());
		assertFalse(UtilsMe.isLogin(app));
		assertEquals(0, app.user.getUserIdx());
		assertNull(got[0]); // 不再交给页面
	}

	@Test
	public void friendRequestSentAndPermitted() {
		JSONObject a = register("阿一"), b = register("阿二");
		assertEquals("1", call(56, api(CallUtils.requestAddMsgFriend.class).getCall("41", token(a), "", id(b), "我是阿一")).getString("result"));
		JSONObject req = call(28, api(CallUtils.requestMsgFriendList.class).getCall(token(b), "")).getJSONArray("list").getJSONObject(0);
		assertEquals(a.getLongValue("userIdx"), req.getLongValue("userIdx"));
		assertEquals("我是阿一", req.getString("checkInfo"));
		assertEquals(0, req.getIntValue("friendStatus"));
		assertTrue(call(27, api(CallUtils.getMsgFriendList.class).getCall(token(a), "")).getJSONArray("list").isEmpty());
		assertEquals("1", call(29, api(CallUtils.permitAddMsgFriend.class).getCall("41", token(b), "", id(a))).getString("result"));
		assertEquals("阿二", call(27, api(CallUtils.getMsgFriendList.class).getCall(token(a), "")).getJSONArray("list").getJSONObject(0).getString("userName"));
		assertEquals(1, call(28, api(CallUtils.requestMsgFriendList.class).getCall(token(b), "")).getJSONArray("list").getJSONObject(0).getIntValue("friendStatus"));
	}

	@Test
	public void groupMessageIsReadByAnotherMemberOnly() {
		JSONObject a = register("群主"), b = register("群友"), c = register("路人");
		befriend(a, b);
		assertEquals("-2", call(42, api(CallUtils.makeMsgGroup.class).getCall(token(a), "", "聊天群", id(c))).getString("result")); // 只能拉好友
		String group = call(42, api(CallUtils.makeMsgGroup.class).getCall(token(a), "", "聊天群", id(b))).getString("groupIdx");
		assertEquals("1", call(75, api(CallUtils.sendMsgGroup.class).getCall(token(a), "", "大家好", "0", "", "1", group)).getString("result"));
		JSONArray list = call(77, api(CallUtils.getGroupChatList.class).getCall(token(b), "", "", "1", "0", group)).getJSONArray("list");
		assertEquals(1, list.size());
		assertEquals("大家好", list.getJSONObject(0).getString("msgContent"));
		assertEquals(a.getLongValue("userIdx"), list.getJSONObject(0).getLongValue("senderIdx"));
		assertEquals("-2", call(77, api(CallUtils.getGroupChatList.class).getCall(token(c), "", "", "1", "0", group)).getString("result"));
	}

	@Test
	public void momentLikedAndCommentedByFriend() {
		JSONObject a = register("发帖人"), b = register("好友");
		befriend(a, b);
		assertEquals("1", call(51, api(CallUtils.createAction.class).getCall(token(a), "", "今天天气好", "")).getString("result"));
		String action = call(47, api(CallUtils.getActionList.class).getCall(token(b), "", "1")).getJSONArray("list").getJSONObject(0).getString("actionIdx");
		assertEquals("1", call(49, api(CallUtils.setActionLike.class).getCall(token(b), "", action, "1")).getString("result"));
		assertEquals("1", call(50, api(CallUtils.setActionComment.class).getCall(token(b), "", action, "0", "真不错")).getString("result"));
		JSONObject mine = call(47, api(CallUtils.getActionList.class).getCall(token(a), "", "1")).getJSONArray("list").getJSONObject(0);
		assertEquals(1, mine.getIntValue("likeCount"));
		assertEquals("好友", mine.getJSONArray("zanUsers").getJSONObject(0).getString("userName"));
		assertEquals("真不错", mine.getJSONArray("reviewList").getJSONObject(0).getString("content"));
		assertEquals(2, call(13, api(CallUtils.getCommentCount.class).getCall(token(a), "")).getIntValue("count"));
	}

	JSONObject register(String name) {
		String phone = "138" + String.format("%08d", ++phones);
		String smsId = sms(phone, "1", "200");
		JSONObject r = call(39, api(CallUtils.registerUser.class).getCall(phone, name, PASS, server.lastSmsCode(phone), smsId, "", "", "41"));
		assertEquals(r.getString("msg"), "1", r.getString("result"));
		return r.getJSONObject("userInfo");
	}

	String sms(String phone, String type, String sendType) {
		Map<String, String> map = new HashMap<>();
		map.put("type", type);
		map.put("sendType", sendType);
		return call(23, api(CallUtils.sendSMS.class).getCall(phone, "41", map)).getString("smsId");
	}

	void befriend(JSONObject a, JSONObject b) {
		call(56, api(CallUtils.requestAddMsgFriend.class).getCall("41", token(a), "", id(b), ""));
		call(29, api(CallUtils.permitAddMsgFriend.class).getCall("41", token(b), "", id(a)));
	}

	static String token(JSONObject u) { return u.getString("userToken"); }

	static String id(JSONObject u) { return u.getString("userIdx"); }

	<T> T api(Class<T> c) { return RetrofitUtils.createApi(app, c); }

	// 同页面: RetrofitUtils.Request 把结果交给主线程的 Handler
	JSONObject call(int type, Call<ResponseBody> call) {
		final Bundle[] got = new Bundle[1];
		RetrofitUtils.Request(app, type, call, handler(got));
		await(() -> got[0] != null);
		assertEquals(NetConfiguration.NET_RESULT_OK, got[0].getInt("state"));
		return JSON.parseObject(got[0].getString("content"));
	}

	static Handler handler(final Bundle[] got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got[0] = m.getData(); }
		};
	}

	static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		assertTrue("no answer", done.getAsBoolean());
	}
}
