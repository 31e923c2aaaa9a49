/*
 * Runs the chat with the platform account. On open it clears the unread count and requests the
 * menu and the latest messages; one handler receives every server reply and branches on its
 * request type. Text and large emoji are sent directly, but media with a local file pass through a
 * one-at-a-time upload queue (arrUp), and each upload reply triggers the actual send. After a
 * successful send, the stored copy of the message is fetched and appended through addMessages;
 * pulling down loads older pages and prepends them. The bottom area switches between the input bar
 * and a menu bar whose items open submenus, web pages or news messages.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.PTMenuItem;
import com.elvorio.wsy.items.PlatformMsgItem;
import com.elvorio.wsy.items.PlatformNewsItem;
import com.handmark.pulltorefresh.library.ChatListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshChatListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.MyPopUpWindow;
import org.selrivo.widget.PingtaiBar;
import org.selrivo.widget.PopUpItem;

/**
 * 平台(公众号)聊天: 消息、图文、菜单
 */
public class pingtaiActivity extends MyBaseActivity implements PingtaiBar.OnChattingFuncListener, PingtaiBar.OnChatBarListener, MyPopUpWindow.OnPopupLtn {
	PullToRefreshChatListView lvList;
	ListView actualListView;
	PingtaiBar chatBar;
	View llMenu;
	LinearLayout llMenuItems;
	ArrayList<PlatformMsgItem> arrItems = new ArrayList<PlatformMsgItem>();
	PTMenuItem selMenu;
	String sendText = "";
	long uid;
	ArrayList<String[]> arrUp = new ArrayList<String[]>(); // 依次上传的 {文件, 类型, extra}, 第一个正在上传
	ChatMedia media = new ChatMedia(this) {
		void send(int type, String content, String localPath, String extra) { // 有文件的先上传
			// With no local file, the message is sent at once. Otherwise the entry is queued, and
			// upload starts only when it is the sole entry. Later entries wait until the handler
			// removes the head and calls upload again.
			if (localPath.isEmpty()) pingtaiActivity.this.send(content, type, extra);
			else if (arrUp.add(new String[] {localPath, "" + type, extra}) && arrUp.size() == 1) pingtaiActivity.this.upload();
		}
	};

	/**
	 * Renders arrItems. Own messages (sendType 1) sit on the right with the user's photo; others
	 * sit on the left with the admin's name and photo. The body depends on fileType: 0 is text
	 * with smileys, 1 an image or built-in large emoji, 10 a column of news cards, 2 and 3
	 * bracketed audio and video labels, and anything else the raw content.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		public int getCount() { return arrItems.size(); }

		public Object getItem(int position) { return arrItems.get(position); }

		public long getItemId(int position) { return position; }

		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) v = getLayoutInflater().inflate(R.layout.list_item_pingtai, null);
			PlatformMsgItem m = arrItems.get(position);
			boolean mine = m.sendType == 1; // 1: 用户发给平台
			((TextView) v.findViewById(R.id.tvItemTitle)).setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(m.msgDate)));
			((LinearLayout) v.findViewById(R.id.secPtItem)).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			v.findViewById(R.id.ivMyPhoto).setVisibility(mine ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.ivOtherPhoto).setVisibility(mine ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.tvOtherName).setVisibility(mine ? View.GONE : View.VISIBLE);
			((TextView) v.findViewById(R.id.tvOtherName)).setText(m.adminName);
			showImageByLoader(mine ? UtilsMe.getUserImg(uid, false) : UtilsMe.getAdminImg(m.adminIdx, false),
					(ImageView) v.findViewById(mine ? R.id.ivMyPhoto : R.id.ivOtherPhoto), optionsRoundPortrait, 0);
			TextView tv = (TextView) v.findViewById(R.id.tvItemDesc);
			ImageView iv = (ImageView) v.findViewById(R.id.ivItemImage);
			LinearLayout llNews = (LinearLayout) v.findViewById(R.id.llNews);
			// Rows are recycled, so each visibility is set for every type and llNews is emptied
			// below. Otherwise a reused row would keep parts of another message.
			tv.setVisibility(m.fileType == 1 || m.fileType == 10 ? View.GONE : View.VISIBLE);
			iv.setVisibility(m.fileType == 1 ? View.VISIBLE : View.GONE);
			llNews.removeAllViews();
			// For a large emoji, the drawable name is the content minus the EMOJI_PATH prefix and
			// its last four characters. For example, EMOJI_PATH + "smile.png" gives "smile".
			if (m.fileType == 0) tv.setText(SmileUtils.getSmiledText(mContext, m.content, tv.getTextSize()), TextView.BufferType.SPANNABLE);
			else if (m.fileType == 1 && m.content.startsWith(NetConfiguration.EMOJI_PATH)) // 大表情
				iv.setImageResource(getResources().getIdentifier(m.content.substring(NetConfiguration.EMOJI_PATH.length(), m.content.length() - 4), "drawable", getPackageName()));
			else if (m.fileType == 1) showImageByLoader(NetConfiguration.getPhotoURL(m.content, 1, 1), iv, optionsBanner, 1);
			else if (m.fileType == 10) for (PlatformNewsItem n : m.arrNews) { // 图文
				// Each news card carries its PlatformNewsItem as its tag, so onClick can open that
				// card's link.
				View nv = getLayoutInflater().inflate(R.layout.list_item_pingtai_news, llNews, false);
				((TextView) nv.findViewById(R.id.tvNewsTitle)).setText(n.title);
				((TextView) nv.findViewById(R.id.tvNewsDesc)).setText(n.content);
				showImageByLoader(NetConfiguration.getImageURL(n.imagePath), (ImageView) nv.findViewById(R.id.ivNewsImg), optionsBanner, 1);
				nv.setTag(n);
				nv.setOnClickListener(pingtaiActivity.this);
				llNews.addView(nv);
			}
			else tv.setText(m.fileType == 2 ? "[" + getString(R.string.label_yinpin) + "]" : m.fileType == 3 ? "[" + getString(R.string.label_shipin) + "]" : m.content);
			return v;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pingtai);
		uid = myglobal.user.getUserIdx();
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.app_name);
		lvList = (PullToRefreshChatListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		actualListView.setAdapter(adapter);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ChatListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ChatListView> refreshView) { // 下拉取更早的消息
				// Older messages are requested using the oldest shown msgIdx as the anchor. When
				// the list is empty or that id is 0, there is nothing to anchor on, so only the
				// refresh spinner is stopped.
				if (arrItems.isEmpty() || arrItems.get(0).msgIdx == 0) MyUtil.postRefreshComplete(lvList);
				else RetrofitUtils.Request(mContext, CallUtils.getMsgPlatformListMore, RetrofitUtils.createApi(mContext, CallUtils.getMsgPlatformListMore.class)
						.getCall(token(), cid(), "" + arrItems.get(0).msgIdx, "41", MyUtil.getStringPreferences(mContext, "installTime")), handler);
			}
		});
		chatBar = (PingtaiBar) findViewById(R.id.chatBar);
		// The bar is registered once per listener interface, and each cast picks the matching
		// overload of the setter.
		chatBar.setOnChatBarSendListener((PingtaiBar.OnChattingFuncListener) this);
		chatBar.setOnChatBarSendListener((PingtaiBar.OnChatBarListener) this);
		llMenu = findViewById(R.id.llMenu);
		llMenuItems = (LinearLayout) findViewById(R.id.llMenuItems);
		findViewById(R.id.ivKeyboard).setOnClickListener(this);

		// 进入即已读: 清除消息列表上的平台未读数
		myglobal.pingtaiNewCount = 0;
		UtilsMe.setPinTaiMsgCount(mContext, uid, 0);
		sendBroadcast(new Intent("com.elvorio.wsy.action.RedrawPingtaiMessageCount"));

		// The menu and the first message page are requested together. The first page passes "0"
		// where load-more passes the oldest msgIdx.
		RetrofitUtils.Request(mContext, CallUtils.getMenuList, RetrofitUtils.createApi(mContext, CallUtils.getMenuList.class).getCall(token(), cid(), "41"), handler);
		RetrofitUtils.Request(mContext, CallUtils.getMsgPlatformList, RetrofitUtils.createApi(mContext, CallUtils.getMsgPlatformList.class)
				.getCall(token(), cid(), "0", "41", MyUtil.getStringPreferences(mContext, "installTime")), handler);
	}

	String token() { return myglobal.user.getUserToken(); }

	/**
	 * Push client id from secure preferences. Every request here sends it along with the token.
	 */
	String cid() { return MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"); }

	/**
	 * Single callback for every request on this screen. The reply's type chooses the branch, and
	 * errors are handled before the switch.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive while mContext is null are dropped.
			if (mContext == null) return;
			int type = msg.getData().getInt("type");
			JSONObject js = null;
			// A body that is not valid JSON leaves js null. Then state 1 is reported as a network
			// error, and any other state as a content error.
			try {
				js = JSON.parseObject(msg.getData().getString("content"));
			} catch (Exception e) {
			}
			// The refresh spinner is stopped before the error check, so a failed load-more does
			// not leave it spinning.
			if (type == CallUtils.getMsgPlatformListMore) MyUtil.postRefreshComplete(lvList);
			// err is null only when result is "1". Otherwise it holds the server's msg or one of
			// the two fallback strings.
			String err = js == null ? getString(msg.getData().getInt("state") == 1 ? R.string.error_msg_network : R.string.error_msg_content)
					: "1".equals(js.getString("result")) ? null : js.getString("msg");
			if (type == CallUtils.uploadMsgFile || type == CallUtils.uploadVideoThumb) { // 上传完发送, 缩略图只上传
				// The queue head is removed whether or not the upload succeeded, and upload() then
				// starts the next entry, so one failure does not stall the queue.
				String[] u = arrUp.remove(0);
				// Only a successful file upload is sent. The server's filePath replaces the local
				// path, and the queued type and extra are reused.
				if (err == null && type == CallUtils.uploadMsgFile) send(js.getString("filePath"), Integer.parseInt(u[1]), u[2]);
				upload();
			}
			if (err != null) {
				if (type == CallUtils.sendMsgPlatform) chatBar.addString(sendText); // 发送失败, 还原输入
				shortToast(mContext, err);
				return;
			}
			switch (type) {
			case CallUtils.getMenuList:
				JSONArray list = js.getJSONArray("list");
				for (int i = 0; i < list.size(); i++) {
					// Each top-level menu gets an equal-width cell (width 0, weight 1). The cell
					// is tagged with its parsed PTMenuItem so onClick passes it to doMenu.
					TextView tv = new TextView(mContext);
					tv.setText(list.getJSONObject(i).getString("title"));
					tv.setGravity(Gravity.CENTER);
					tv.setTag(menu(list.getJSONObject(i)));
					tv.setOnClickListener(pingtaiActivity.this);
					llMenuItems.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
				break;
			case CallUtils.getMsgPlatformList:
			case CallUtils.getMsgPlatformListMore:
				addMessages(js.getJSONArray("list"), type == CallUtils.getMsgPlatformListMore);
				break;
			case CallUtils.sendMsgPlatform: // 取回服务器存下的消息
				// The sent text is not appended locally. Instead, its stored copy is fetched by
				// msgIdx and added in the getPlatformMsgInfo branch.
				RetrofitUtils.Request(mContext, CallUtils.getPlatformMsgInfo, RetrofitUtils.createApi(mContext, CallUtils.getPlatformMsgInfo.class)
						.getCall(token(), cid(), js.getString("msgIdx"), "41"), handler);
				break;
			case CallUtils.getPlatformMsgInfo:
				// The single info object is wrapped in an array, so it goes through the same
				// parsing and scroll-to-bottom as a normal page.
				addMessages(new JSONArray().fluentAdd(js.getJSONObject("info")), false);
				break;
			case CallUtils.getNewsInfo: // 图文消息的完整图文
				// Matches on the first card's newsIdx, the same id addMessages used when it
				// requested this info. Every matching message gets the full card list.
				long newsIdx = js.getJSONObject("info").getLongValue("newsIdx");
				for (PlatformMsgItem m : arrItems) if (m.fileType == 10 && m.arrNews.get(0).newsIdx == newsIdx) m.arrNews = news(js.getJSONArray("list"));
				adapter.notifyDataSetChanged();
				break;
			case CallUtils.getNewsInfo2: // 菜单的图文
				// A menu news item has no server message, so a local one is built and stamped with
				// the current time in milliseconds and the stored admin id. It is then appended
				// and scrolled to.
				PlatformMsgItem m = new PlatformMsgItem();
				m.fileType = 10;
				m.arrNews = news(js.getJSONArray("list"));
				m.msgDate = "" + System.currentTimeMillis();
				m.adminIdx = UtilsMe.getPingtaiAdminIdx(mContext);
				arrItems.add(m);
				adapter.notifyDataSetChanged();
				actualListView.setSelection(adapter.getCount() - 1);
				break;
			}
		}
	};

	/**
	 * Parses a page of messages. An older page is inserted at the front; anything else is added at
	 * the end. Each news message (fileType 10) first gets its cards from its JSON content and also
	 * triggers a request for the full news.
	 */
	void addMessages(JSONArray list, boolean older) {
		ArrayList<PlatformMsgItem> arr = new ArrayList<PlatformMsgItem>();
		for (int i = 0; i < list.size(); i++) {
			PlatformMsgItem m = new PlatformMsgItem();
			m.setPropertys(list.getJSONObject(i), uid);
			if (m.fileType == 10) {
				m.arrNews = news(JSON.parseArray(m.content));
				RetrofitUtils.Request(mContext, CallUtils.getNewsInfo, RetrofitUtils.createApi(mContext, CallUtils.getNewsInfo.class)
						.getCall(token(), cid(), "" + m.arrNews.get(0).newsIdx), handler);
			}
			// Only newer pages update the stored admin, so loading history never moves the reply
			// target back to an older admin.
			if (!older && m.sendType == 0 && m.adminIdx > 0) UtilsMe.setPingtaiAdminIdx(mContext, m.adminIdx); // 回复给最近的客服
			arr.add(m);
		}
		// The last entry of a newer page is saved as the platform's latest message content.
		if (!older && list.size() > 0) UtilsMe.setPinTaiMsgContent(mContext, uid, list.getJSONObject(list.size() - 1).toJSONString());
		// An older page keeps its own order at index 0: loading [3,4] in front of shown [5,6]
		// gives [3,4,5,6]. The view jumps to the bottom only for newer messages.
		arrItems.addAll(older ? 0 : arrItems.size(), arr);
		adapter.notifyDataSetChanged();
		if (!older) actualListView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Converts each JSON entry into a PlatformNewsItem, keeping the order. An empty array gives an
	 * empty list.
	 */
	ArrayList<PlatformNewsItem> news(JSONArray list) {
		ArrayList<PlatformNewsItem> arr = new ArrayList<PlatformNewsItem>();
		for (int i = 0; i < list.size(); i++) {
			PlatformNewsItem n = new PlatformNewsItem();
			n.setPropertys(list.getJSONObject(i), uid);
			arr.add(n);
		}
		return arr;
	}

	/**
	 * Builds a menu item and, recursively, all its submenus. A missing subMenu array leaves an
	 * empty list, which doMenu treats as a leaf.
	 */
	PTMenuItem menu(JSONObject obj) {
		PTMenuItem m = new PTMenuItem();
		m.setPropertys(obj);
		m.subMenu = new ArrayList<PTMenuItem>();
		JSONArray sub = obj.getJSONArray("subMenu");
		for (int i = 0; sub != null && i < sub.size(); i++) m.subMenu.add(menu(sub.getJSONObject(i)));
		return m;
	}

	/**
	 * Chooses in priority order. Any submenu opens a popup; otherwise linkFlag 1 opens the web
	 * page; otherwise a positive newsIdx requests its news. An item with none of these does
	 * nothing.
	 */
	void doMenu(PTMenuItem m, View v) {
		if (m.subMenu.size() > 0) { // 子菜单弹出在菜单栏上方
			selMenu = m;
			ArrayList<PopUpItem> items = new ArrayList<PopUpItem>();
			for (int i = 0; i < m.subMenu.size(); i++) items.add(new PopUpItem(m.subMenu.get(i).title, 0, "" + i));
			// The popup's x is the pressed cell's window position. Its offset from the bottom is
			// the menu bar's height.
			int[] loc = new int[2];
			v.getLocationInWindow(loc);
			new MyPopUpWindow(mContext, getLayoutInflater().inflate(R.layout.lyt_pingtai_menu, null), MyPopUpWindow.TYPE_PINGTAI_MENU, items, this)
					.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, loc[0], llMenu.getHeight(), true);
		} else if (m.linkFlag == 1) openWeb(m.title, m.linkPath, m.content, "", false);
		else if (m.newsIdx > 0) RetrofitUtils.Request(mContext, CallUtils.getNewsInfo2, RetrofitUtils.createApi(mContext, CallUtils.getNewsInfo2.class)
				.getCall(token(), cid(), "" + m.newsIdx), handler);
	}

	/**
	 * URLs starting with the mall address open in the tabbed web page, all others in the plain
	 * one. news sets whether the full bottom bar is shown, and content and picture go in under the
	 * share keys.
	 */
	void openWeb(String title, String url, String content, String picture, boolean news) {
		Intent it = new Intent(mContext, url.startsWith("https://www.mall.example") ? WebviewTabPageActivity.class : webviewActivity.class);
		it.putExtra("web_load_url", url);
		it.putExtra("web_title", title);
		it.putExtra("web_if_nohome", true);
		it.putExtra("web_from_pt", true);
		it.putExtra("web_share_pt_content", content);
		it.putExtra("web_share_pt_picture", picture);
		it.putExtra("web_if_show_buttom_all", news);
		startActivity(it);
	}

	/**
	 * One handler covers back, the keyboard toggle, menu cells and news cards. The tag type tells
	 * menu cells from news cards, and a card with an empty link does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) finish();
		else if (v.getId() == R.id.ivKeyboard) {
			llMenu.setVisibility(View.GONE);
			chatBar.setVisibility(View.VISIBLE);
		} else if (v.getTag() instanceof PTMenuItem) doMenu((PTMenuItem) v.getTag(), v);
		else if (v.getTag() instanceof PlatformNewsItem) {
			PlatformNewsItem n = (PlatformNewsItem) v.getTag();
			if (!MyUtil.isEmpty(n.linkPath)) openWeb(n.title, n.linkPath, n.content, NetConfiguration.getImageURL(n.imagePath), true);
		}
	}

	@Override
	public void onSelPopItem(String tag, byte favType) {
		// Popup tags are submenu indexes written as strings in doMenu, so tag "2" selects
		// selMenu.subMenu.get(2). No anchor view is passed here.
		doMenu(selMenu.subMenu.get(Integer.parseInt(tag)), null);
	}

	/**
	 * Starts uploading only the queue head. Its reply in the handler removes the head and calls
	 * this again, so files go strictly one at a time.
	 */
	void upload() {
		if (!arrUp.isEmpty()) media.upload(handler, arrUp.get(0)[0], Integer.parseInt(arrUp.get(0)[1]), 0);
	}

	/**
	 * The text is kept only for type 0, so a failed send can put it back into the input. The
	 * message is addressed to the admin id last stored by addMessages.
	 */
	void send(String content, int type, String extra) {
		sendText = type == 0 ? content : "";
		RetrofitUtils.Request(mContext, CallUtils.sendMsgPlatform, RetrofitUtils.createApi(mContext, CallUtils.sendMsgPlatform.class)
				.getCall(token(), cid(), content, "" + type, extra, "41", "" + UtilsMe.getPingtaiAdminIdx(mContext)), handler);
	}

	@Override
	public void onTextSendRequest(String text) { send(text, 0, ""); }

	@Override
	public void onSendText(String text) { send(text, 0, ""); }

	/**
	 * A large emoji is sent as an image message (type 1) whose content is the emoji path, name and
	 * ".png". The adapter maps that back to a drawable.
	 */
	@Override
	public void onLargeEmojiRequest(String emName) { send(NetConfiguration.EMOJI_PATH + emName + ".png", 1, "1"); }

	@Override
	public void OnShowMenu() { // 输入框换成菜单栏
		chatBar.setVisibility(View.GONE);
		llMenu.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from album, camera, video and location pickers are passed to the ChatMedia
		// instance.
		media.result(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		media.stopVoice();
		super.onDestroy();
	}

	public void OnAlbumSendRequest() { media.album(); }
	public void OnCameraSendRequest() { media.camera(); }
	public void OnVideoSendRequest() { media.video(); }
	public void OnLocationSendRequest() { media.location(); }
	public void OnFileSendRequest() {}
	public void OnVoiceRcdInitReuqest() { // 按住录音, 松开发送 (不足 1 秒不发), 上滑取消
		chatBar.showVoiceRecordWindow(lvList.getHeight());
		chatBar.showVoiceRecording();
	}
	public void OnVoiceRcdStartRequest() { media.startVoice(); }
	/**
	 * When sendVoice returns false, the too-short popup is shown instead of the normal dismiss.
	 */
	public void OnVoiceRcdStopRequest() {
		if (media.sendVoice()) chatBar.dismissPopuWindow();
		else chatBar.tooShortPopuWindow();
	}
	public void OnVoiceRcdCancelRequest() {
		media.stopVoice();
		chatBar.dismissPopuWindow();
	}
	public void onSizeChanged(boolean changed, int left, int top, int right, int bottom) {}
	public void onChangeChatBarBottom(int type) {}
	public void onChatBarClose() {}
}
