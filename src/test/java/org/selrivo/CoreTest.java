/*
 * Checks the app's startup, its bundled database and basic helpers on the app set up by
 * ServerTestSupport. A stored message is saved once and reads back with its content. The phone
 * check is tried on accepted and rejected numbers. CommonInterceptor is shown to append version
 * and ya_sign fields to a form body.
 */
package org.selrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvorio.wsy.ServerTestSupport;
import com.elvorio.wsy.items.MessageItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CommonInterceptor;

// 应用启动与预置数据库; MyUtil/Utils 的基础规则
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends ServerTestSupport {

	@Test
	public void appStartsAndShippedDatabaseStoresChat() throws Exception {
		assertSame(app, MyGlobal.getInstance());
		assertTrue(ImageLoader.getInstance().isInited()); // 数据库已从 assets 复制 (setUpApp)
		MessageItem msg = new MessageItem();
		msg.userIdx = 1;
		msg.msgIdx = 7;
		msg.senderIdx = 2;
		msg.receiverIdx = 1;
		msg.content = "你好";
		msg.msgDate = "1528876543210";
		assertTrue(DBUtil.addMessage(app, msg));
		assertFalse(DBUtil.addMessage(app, msg)); // 同一 msgIdx 不重复保存
		ArrayList<MessageItem> list = DBUtil.readMessageList(app, 1, 0, 2, 0, "", 0);
		assertEquals(1, list.size());
		assertEquals("你好", list.get(0).content);
		// played was never set on the message, yet it reads back as 0.
		assertEquals(0, list.get(0).played);
		// A non-empty readChengShiList(app, "0") shows the region table came with the shipped
		// database.
		assertEquals("北京市", DBUtil.readChengShiList(app, "0").get(0).areaName);
	}

	@Test
	public void phoneNumberCheck() {
		// Eleven digits starting 13 pass. A 12 prefix, ten digits or twelve digits fail.
		assertTrue(MyUtil.isMobile("13812345678"));
		assertFalse(MyUtil.isMobile("12812345678"));
		assertFalse(MyUtil.isMobile("1381234567"));
		assertFalse(MyUtil.checkMobileNO("138123456789"));
	}

	// ya_sign = md5(md5(按参数名排序后的参数值) + YA_LOCK_KEY), version 参与签名; md5 为小写 (MD5Util.MD5LC, 登录密码也用它)
	@Test
	public void requestIsSignedOverSortedValues() throws Exception {
		// The one-slot array lets the lambda keep the request it saw. Application interceptors run
		// in the order added, so this is the request after CommonInterceptor rewrote it.
		final Request[] sent = new Request[1];
		OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new CommonInterceptor()).addInterceptor(chain -> {
			sent[0] = chain.request();
			// The second interceptor answers with an empty 200 itself, so no network call is made.
			return new Response.Builder().request(sent[0]).protocol(Protocol.HTTP_1_1).code(200).message("OK")
					.body(ResponseBody.create(null, "")).build();
		}).build();
		client.newCall(new Request.Builder().url("http://127.0.0.1/x")
				.post(new FormBody.Builder().add("b", "2").add("a", "1").build()).build()).execute();
		FormBody body = (FormBody) sent[0].body();
		// Indexes 2 and 3 show the interceptor appends version and ya_sign after the caller's two
		// fields.
		assertEquals("version", body.name(2));
		assertEquals("2018061309", body.value(2));
		assertEquals("ya_sign", body.name(3));
		assertEquals("2f413bdf0bb973a4928c63f446f25e2a", body.value(3));
	}
}
