/*
 * Chat window that reuses chattingLogActivity's message list and bubbles and adds a Chatbar for
 * input, a send queue and server sync. Text, emoji, media and voice each become a MessageItem
 * queued in arrSend; sendNext handles only the head, uploading its file first when beingUpload is
 * 1 and then posting the message. The replacement handler reads each reply's code to advance the
 * queue or store fetched messages in the local database. While resumed it is published in myglobal
 * as the current chat window.
 */
package com.elvorio.wsy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.MessageItem;

import java.io.File;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.Chatbar;

import retrofit2.Call;

// 聊天窗口: 消息列表、气泡与语音播放沿用聊天记录 (chattingLogActivity), 这里加上输入栏、收发消息与上传文件
public class chattingActivity extends chattingLogActivity implements Chatbar.OnChattingFuncListener, Chatbar.OnChatBarListener {
	Chatbar chatBar;
	ArrayList<MessageItem> arrSend = new ArrayList<MessageItem>(); // 依次上传、发送; 第一条正在进行
	/**
	 * Every media result goes through item() and the same send queue as typed text.
	 */
	ChatMedia media = new ChatMedia(this) {
		void send(int type, String content, String localPath, String extra) {
			chattingActivity.this.send(item(type, content, localPath, extra));
		}

		String dir() { // 本聊天的月份目录 (最近聊天文件)
			return MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx);
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elvorio.wsy.action.ChatSettingClose")) finish();
			else reload(); // RedrawChatMessage: 记录被删或清空
		}
	};

	{
		// 聊天记录的 handler 处理长按菜单等, 这里接管发送、上传、取消息和 502 (关闭聊天窗口)
		final Handler base = handler;
		// Built in an instance initializer, after the parent has assigned handler, so base keeps
		// the parent's handler for codes this one does not use.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				int type = msg.getData().getInt("type");
				// mContext is cleared after onDestroy, so replies arriving later are dropped.
				if (mContext == null) return;
				if (type == 502) {
					finish();
					return;
				}
				// Codes 74 to 81 belong to this class: 74/75 send a message, 76/77 fetch the
				// latest, 78/79 fetch older, and 80 and up are upload results.
				if (type < 74 || type > 81) {
					base.handleMessage(msg);
					return;
				}
				JSONObject obj = null;
				try {
					obj = JSON.parseObject(msg.getData().getString("content"));
				} catch (Exception e) {}
				// Success only when result is "1"; otherwise the server's msg is shown, or a
				// network error when the reply could not be parsed.
				boolean ok = obj != null && "1".equals(obj.getString("result"));
				if (!ok) Toast.makeText(mContext, obj == null ? getString(R.string.error_msg_network) : obj.getString("msg"), Toast.LENGTH_SHORT).show();
				if (type >= 80) { // 上传完成, 缩略图不单独发送
					MessageItem m = arrSend.get(0);
					if (ok) {
						// On success the server file path replaces the local name and beingUpload
						// is cleared, so the next sendNext posts the head as a message.
						m.content = obj.getString("filePath");
						m.beingUpload = 0;
					}
					// A failed upload drops the item; a thumbnail is dropped after upload because
					// the video message that follows refers to it.
					if (!ok || m.fileType == MSG_TYPE_THUMB) arrSend.remove(0);
					sendNext();
				} else if (type >= 76) { // 服务器上的消息存入本地库
					if (ok) for (Object o : obj.getJSONArray("list")) {
						MessageItem m = new MessageItem();
						// One-to-one and group replies use different field layouts.
						if (sel_item.isGroup == 0) m.setPropertys((JSONObject) o, myglobal.user.getUserIdx());
						else m.setPropertys2((JSONObject) o, myglobal.user.getUserIdx());
						DBUtil.addMessage(mContext, m);
					}
					if (type >= 78) {
						// Calls the parent's version directly, since this class's override would
						// ask the server again when nothing new is found.
						chattingActivity.super.getDBChatMoreLog();
						isMore = true;
					} else {
						// After a latest fetch the list is rebuilt from the database and the last
						// message is shown in the conversation list.
						reload();
						if (arrListItem.size() > 0) saveNews(arrListItem.get(arrListItem.size() - 1));
					}
				} else {
					// The head is removed whether or not sending succeeded; only successes are
					// stored and shown.
					MessageItem m = arrSend.remove(0);
					if (ok) {
						m.msgIdx = obj.getLongValue("msgIdx");
						m.msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
						// The server reply lacks these fields, so they are filled from the current
						// user and chat.
						m.userIdx = m.senderIdx = myglobal.user.getUserIdx();
						m.senderName = myglobal.user.getUserName();
						m.receiverIdx = sel_item.targetIdx;
						m.isGroup = sel_item.isGroup;
						m.chatType = sel_item.chatType;
						DBUtil.addMessage(mContext, m);
						arrListItem.add(m);
						adapter.notifyDataSetChanged();
						// Scrolls to the newest message.
						actualListView.setSelection(adapter.getCount() - 1);
						saveNews(m);
					}
					sendNext();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatBar = (Chatbar) findViewById(R.id.chatBar);
		chatBar.setOnChatBarSendListener((Chatbar.OnChattingFuncListener) this);
		chatBar.setOnChatBarSendListener((Chatbar.OnChatBarListener) this);
		IntentFilter filter = new IntentFilter("com.elvorio.wsy.action.RedrawChatMessage");
		filter.addAction("com.elvorio.wsy.action.ChatSettingClose");
		registerReceiver(receiver, filter);
		// Fetches the latest messages on open; the reply comes back as code 76 or 77.
		request(false);
	}

	// 聊天记录的界面换成带输入栏的聊天界面
	@Override
	public void setContentView(int layoutResID) {
		// Ignores the requested id, so the parent's own setContentView call loads the chat layout
		// with the input bar.
		super.setContentView(R.layout.activity_chatting);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on each resume, so the global reference follows whichever chat window was last in
		// front.
		myglobal.chatWindow = this;
		myglobal.chat_item = sel_item;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Ends a recording still in progress without sending it.
		media.stopVoice();
		// Only clears the globals if another chat window has not taken them over.
		if (myglobal.chatWindow == this) {
			myglobal.chatWindow = null;
			myglobal.chat_item = null;
		}
		super.onDestroy();
	}

	void reload() {
		// Rebuilds the list from the newest page in the local database.
		arrListItem.clear();
		getDBChatLastLog();
		isMore = true;
		adapter.notifyDataSetChanged();
		actualListView.setSelection(adapter.getCount() - 1);
	}

	// 本地库里没有更早的消息时向服务器取
	@Override
	void getDBChatMoreLog() {
		int count = arrListItem.size();
		super.getDBChatMoreLog();
		isMore = true;
		// No new rows from the database means the local store has run out, so older messages are
		// requested from the server.
		if (arrListItem.size() == count) request(true);
	}

	// 取最新的消息 (lastIdx 0), more: 取列表最早一条之前的
	void request(boolean more) {
		String token = myglobal.user.getUserToken(), cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), time = MyUtil.getStringPreferences(mContext, "installTime");
		// For older messages the oldest message in the list is the anchor; an empty list or a
		// latest fetch uses "0".
		String ct = "" + sel_item.chatType, last = more && arrListItem.size() > 0 ? "" + arrListItem.get(0).msgIdx : "0", target = "" + sel_item.targetIdx;
		Call<ResponseBody> call;
		if (sel_item.isGroup == 0) call = more ? RetrofitUtils.createApi(mContext, CallUtils.getFriendChatListMore.class).getCall(token, cid, time, ct, last, target)
				: RetrofitUtils.createApi(mContext, CallUtils.getFriendChatList.class).getCall(token, cid, time, ct, last, target);
		else call = more ? RetrofitUtils.createApi(mContext, CallUtils.getGroupChatListMore.class).getCall(token, cid, time, ct, last, target)
				: RetrofitUtils.createApi(mContext, CallUtils.getGroupChatList.class).getCall(token, cid, time, ct, last, target);
		// Result code: 76 for one-to-one or 77 for group, plus 2 when fetching older, e.g. an
		// older group fetch uses 79.
		RetrofitUtils.Request(mContext, (sel_item.isGroup == 0 ? 76 : 77) + (more ? 2 : 0), call, handler);
	}

	// 会话列表里这一行显示最后一条消息, 并清零未读
	void saveNews(MessageItem m) {
		sel_item.userIdx = myglobal.user.getUserIdx();
		sel_item.fileType = m.fileType;
		sel_item.content = m.content;
		sel_item.extra = m.extra;
		sel_item.msgDate = m.msgDate;
		DBUtil.addNews(mContext, sel_item, 0);
		sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawMessageCount"));
	}

	// localPath 不为空时先上传, 上传期间 content 是上传的文件名
	MessageItem item(int type, String content, String localPath, String extra) {
		MessageItem m = new MessageItem();
		m.fileType = type;
		// With a local file the content is just its name until upload replaces it, e.g.
		// "/dir/123.jpg" gives "123.jpg".
		m.content = localPath.length() > 0 ? new File(localPath).getName() : content;
		m.localPath = localPath;
		m.extra = extra;
		m.beingUpload = localPath.length() > 0 ? 1 : 0;
		return m;
	}

	void send(MessageItem... items) {
		// Only an idle queue is started here; a busy one continues from the handler after the
		// current reply.
		boolean idle = arrSend.isEmpty();
		for (MessageItem m : items) arrSend.add(m);
		if (idle) sendNext();
	}

	void sendNext() {
		if (arrSend.isEmpty()) return;
		MessageItem m = arrSend.get(0);
		String token = myglobal.user.getUserToken(), cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
		// Upload results come back to handler with codes 80 and up.
		if (m.beingUpload == 1) media.upload(handler, m.localPath, m.fileType, sel_item.isGroup);
		else if (sel_item.isGroup == 0) {
			RetrofitUtils.Request(mContext, 74, RetrofitUtils.createApi(mContext, CallUtils.sendMsgFriend.class)
					.getCall(token, cid, m.content, "" + m.fileType, m.extra, "" + sel_item.chatType, "" + sel_item.targetIdx), handler);
		} else {
			RetrofitUtils.Request(mContext, 75, RetrofitUtils.createApi(mContext, CallUtils.sendMsgGroup.class)
					.getCall(token, cid, m.content, "" + m.fileType, m.extra, "" + sel_item.chatType, "" + sel_item.targetIdx), handler);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.loOption) {
			super.onClick(v);
			return;
		}
		new AlertDialog.Builder(mContext).setItems(new String[] {"聊天记录", "聊天文件"}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Option 0 opens the chat log, option 1 the recent files list, both for this chat.
				startActivity(new Intent(mContext, which == 0 ? chattingLogActivity.class : recentFileActivity.class).putExtra("sel_item", sel_item));
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		media.result(requestCode, resultCode, data);
	}

	@Override
	public void onTextSendRequest(String text) {
		send(item(MSG_TYPE_TEXT, text, "", ""));
	}

	@Override
	public void onLargeEmojiRequest(String emoji) {
		// A large emoji is sent as a picture whose content is the server path of the emoji image,
		// with ratio "1".
		send(item(MSG_TYPE_PICTURE, NetConfiguration.EMOJI_PATH + emoji + ".png", "", "1"));
	}

	@Override
	public void OnAlbumSendRequest() {
		media.album();
	}

	@Override
	public void OnCameraSendRequest() {
		media.camera();
	}

	@Override
	public void OnVideoSendRequest() {
		media.video();
	}

	@Override
	public void OnLocationSendRequest() {
		media.location();
	}

	@Override
	public void OnFileSendRequest() {}

	// 按下语音键: 显示提示窗并开始录音, 松开发送 (不足 1 秒不发), 上滑取消
	@Override
	public void OnVoiceRcdInitReuqest() {
		// The recording popup is sized to the message list's height.
		chatBar.showVoiceRecordWindow(lvList.getHeight());
		chatBar.showVoiceRecording();
	}

	@Override
	public void OnVoiceRcdStartRequest() {
		media.startVoice();
	}

	@Override
	public void OnVoiceRcdStopRequest() {
		// sendVoice returns false for recordings under 1 second, which brings up the too-short
		// popup.
		if (media.sendVoice()) chatBar.dismissPopuWindow();
		else chatBar.tooShortPopuWindow();
	}

	@Override
	public void OnVoiceRcdCancelRequest() {
		media.stopVoice();
		chatBar.dismissPopuWindow();
	}

	@Override
	public void onChangeChatBarBottom(int height) {
		// Keeps the newest message visible when the input bar changes height.
		actualListView.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right, int bottom) {}

	@Override
	public void onSendText(String sendText) {}

	@Override
	public void onChatBarClose() {}
}
