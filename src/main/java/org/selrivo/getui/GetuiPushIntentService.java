/*
 * Push callback service. The client id it receives is stored under wsy_getui_cid, which later
 * requests send as the install id. For chat and platform pushes the payload only identifies a
 * message, so the full record is fetched and onInfo stores it, broadcasts and notifies on the main
 * thread. Other push types bump a badge counter, broadcast and notify with the payload's own text;
 * notify is the single place that builds notifications.
 */
package org.selrivo.getui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;
import com.elvorio.wsy.notifyActionActivity;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

// 个推回调服务：保存个推给的 client id (登录等请求以 wsy_getui_cid 带给服务器)；把推送变成数据库记录、广播和通知
public class GetuiPushIntentService extends GTIntentService {
	@Override
	public void onReceiveClientId(Context context, String clientid) {
		MyUtil.saveSecurePrefer(context, "wsy_getui_cid", clientid);
	}

	// 推送内容 {pushType, msgIdx, chatType, groupIdx, content}: 100 好友消息, 101 群消息, 105 平台消息 (取回消息存库);
	// 102 好友申请, 108 新素材, 109 朋友圈评论/赞 (记徽标); 都发广播并弹通知, 点通知进 notifyActionActivity
	public void onReceiveMessageData(final Context ctx, GTTransmitMessage msg) {
		// The payload bytes become a string with the platform default charset before JSON parsing.
		final JSONObject p = JSON.parseObject(new String(msg.getPayload()));
		final int type = p.getIntValue("pushType");
		final MyGlobal g = (MyGlobal) ctx.getApplicationContext();
		String token = g.user.getUserToken(), cid = MyUtil.readSecurePrefer(ctx, "wsy_getui_cid");
		// Bound to the main looper so onInfo runs on the main thread, whatever thread the request
		// reports from.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// A non-zero state drops the push with no record and no notification.
				JSONObject info = m.getData().getInt("state") != 0 ? null : JSON.parseObject(m.getData().getString("content")).getJSONObject("info");
				if (info != null)
					onInfo(ctx, g, type, info);
			}
		};
		// Only types 100, 101 and 105 fetch the full message before anything is shown.
		if (type == 100)
			RetrofitUtils.Request(ctx, CallUtils.getFriendChatInfo, RetrofitUtils.createApi(ctx, CallUtils.getFriendChatInfo.class)
					.getCall(token, cid, p.getString("msgIdx"), p.getString("chatType")), h);
		else if (type == 101)
			RetrofitUtils.Request(ctx, CallUtils.getGroupChatInfo, RetrofitUtils.createApi(ctx, CallUtils.getGroupChatInfo.class)
					.getCall(token, cid, p.getString("msgIdx"), p.getString("groupIdx"), p.getString("chatType")), h);
		else if (type == 105)
			RetrofitUtils.Request(ctx, CallUtils.getPlatformMsgInfo, RetrofitUtils.createApi(ctx, CallUtils.getPlatformMsgInfo.class)
					.getCall(token, cid, p.getString("msgIdx"), "41"), h);
		else {
			// Any type other than 100, 101, 102, 105 and 108, not only 109, falls to the
			// friend-circle badge and this default action.
			String action = "com.elvorio.wsy.broadcast.receive_pinglun";
			if (type == 102) {
				UtilsMe.setXinpengyouBadge(ctx, UtilsMe.getXinpengyouBadge(ctx) + 1);
				action = "com.elvorio.wsy.action.xinpengyou_shenqing";
			} else if (type == 108) {
				UtilsMe.setFaxianBadge(ctx, UtilsMe.getFaxianBadge(ctx) + 1);
				action = "com.elvorio.wsy.action.sucai_refresh_now";
			} else
				UtilsMe.setPengyouquanBadge(ctx, UtilsMe.getPengyouquanBadge(ctx) + 1);
			ctx.sendBroadcast(new Intent(action));
			NewsItem item = new NewsItem();
			item.pushType = type;
			// The notification text here is the payload's content field as sent.
			notify(ctx, item, p.getString("content"));
		}
	}

	/**
	 * Stores the fetched message; when the database add reports false it returns before any
	 * broadcast or notification.
	 */
	private void onInfo(Context ctx, MyGlobal g, int type, JSONObject info) {
		long me = g.user.getUserIdx();
		NewsItem item = new NewsItem();
		item.pushType = type;
		if (type == 105) {
			PlatformMsgItem pm = new PlatformMsgItem();
			pm.setPropertys(info, me);
			if (!DBUtil.addPlatformMessage(ctx, pm))
				return;
			// The in-memory count is incremented first and the new value saved for this user.
			UtilsMe.setPinTaiMsgCount(ctx, me, ++g.pingtaiNewCount);
			UtilsMe.setPinTaiMsgContent(ctx, me, info.toJSONString());
			ctx.sendBroadcast(new Intent("com.elvorio.wsy.action.NewPingtaiMessage").putExtra("msgItem", pm));
			ctx.sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawPingtaiMessageCount"));
			item.name = pm.adminName;
			item.content = pm.content;
			item.fileType = pm.fileType;
		} else {
			MessageItem mi = new MessageItem();
			if (type == 100)
				mi.setPropertysNull(info, me);
			else
				mi.setPropertys2Null(info, me);
			if (!DBUtil.addMessage(ctx, mi))
				return;
			item.setPropertys(info);
			item.userIdx = me;
			// The conversation key is the sender for friend messages and the receiver field for
			// group messages.
			item.targetIdx = type == 100 ? mi.senderIdx : mi.receiverIdx;
			DBUtil.addNews(ctx, item, -1);
			ctx.sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawChatMessage").putExtra("newsItem", item));
		}
		ctx.sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawMessageCount"));
		// 图片、音频、视频、位置消息同会话列表只显示类型
		int[] kinds = { 0, R.string.label_tupian, R.string.label_yinpin, R.string.label_shipin, R.string.label_weizhi };
		// Index 0 of kinds is unused. fileType 1 to 4 shows only a bracketed label, so fileType 2
		// gives the name, ": [", the label_yinpin text and "]"; any other value shows the content.
		notify(ctx, item, item.name + ": " + (item.fileType > 0 && item.fileType < kinds.length ? "[" + ctx.getString(kinds[item.fileType]) + "]" : item.content));
	}

	/**
	 * The notification id and PendingIntent request code are both the push type. A newer push of
	 * the same type therefore replaces the earlier notification and, through FLAG_UPDATE_CURRENT,
	 * its extras.
	 */
	private void notify(Context ctx, NewsItem item, String text) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder b = new Notification.Builder(ctx);
		// 隐私和通知里的消息声音、消息震动
		boolean voice = MyUtil.getBooleanPreferences(ctx, "voiceMode"), vibrate = MyUtil.getBooleanPreferences(ctx, "vibrateMode");
		b.setDefaults((voice ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
		if (Build.VERSION.SDK_INT >= 26) {
			// Gives four possible ids, wsy00 to wsy11, one per sound and vibration pair.
			String id = "wsy" + (voice ? 1 : 0) + (vibrate ? 1 : 0); // 渠道建好后声音、震动不能再改: 每种设置一个渠道
			NotificationChannel ch = new NotificationChannel(id, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			// A new channel has the default sound unless cleared, so silence needs setSound(null,
			// null).
			if (!voice)
				ch.setSound(null, null);
			ch.enableVibration(vibrate);
			nm.createNotificationChannel(ch);
			b.setChannelId(id);
		}
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		Intent it = new Intent(ctx, notifyActionActivity.class).putExtra("item", item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		b.setSmallIcon(R.drawable.default_icon).setContentTitle(ctx.getString(R.string.app_name)).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, item.pushType, it, PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(item.pushType, b.build());
	}
}
