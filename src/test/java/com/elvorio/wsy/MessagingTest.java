package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;

import yachatmanage.ChatServer;

// 消息: 会话列表、聊天窗口和它打开的页面, 经应用自己的界面, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	static ChatServer server;
	MyGlobal app;
	JSONObject me, friend;

	@BeforeClass // 在应用创建 (读 wsy.server) 之前起服务器
	public static void startServer() throws Exception {
		server = ChatServer.forApp();
	}

	@Before
	public void setUp() throws Exception {
		app = (MyGlobal) RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath(Macro.DB_NAME);
		db.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open(Macro.ASSETS_NAME)) {
			Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		me = MainScreenTest.register(server, "我");
		friend = MainScreenTest.register(server, "好友");
		MainScreenTest.call(MainScreenTest.api(CallUtils.requestAddMsgFriend.class).getCall("41", token(me), "", id(friend), ""));
		MainScreenTest.call(MainScreenTest.api(CallUtils.permitAddMsgFriend.class).getCall("41", token(friend), "", id(me)));
		login(me);
	}

	// 给好友和群发文字加表情、图片; 对方打开聊天就收到; 会话列表显示最后一条
	@Test
	public void chatWithFriendAndGroup() throws Exception {
		String group = MainScreenTest.call(MainScreenTest.api(CallUtils.makeMsgGroup.class).getCall(token(me), "", "群聊", id(friend))).getString("groupIdx");
		for (int isGroup = 0; isGroup < 2; isGroup++) {
			long target = isGroup == 0 ? idx(friend) : Long.parseLong(group);
			chattingActivity chat = open(news(isGroup, target, "对方"));
			assertSame(chat, app.chatWindow);
			((EditText) chat.findViewById(R.id.etContent)).setText("你好");
			chat.findViewById(R.id.chatting_emoji_btn).performClick();
			MainScreenTest.idle();
			chat.findViewById(R.id.secEmojiSubPan1).findViewWithTag("f001").performClick();
			chat.findViewById(R.id.tvSend).performClick();
			chat.findViewById(R.id.chatting_album_btn).performClick();
			Intent pick = shadowOf(chat).getNextStartedActivity();
			assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
			ArrayList<String> images = new ArrayList<String>(Collections.singletonList(picture()));
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, images));
			MainScreenTest.await(() -> chat.arrListItem.size() == 2);
			assertEquals("你好f001", chat.arrListItem.get(0).content);
			assertEquals(1, chat.arrListItem.get(1).fileType);
			assertEquals("0.75", chat.arrListItem.get(1).extra);
			assertEquals(chat.arrListItem.get(1).content, DBUtil.readNewsList(app, idx(me), null, "").get(0).content);

			login(friend);
			chattingActivity other = open(news(isGroup, isGroup == 0 ? idx(me) : target, "对方"));
			MainScreenTest.await(() -> other.arrListItem.size() == 2);
			assertEquals("你好f001", other.arrListItem.get(0).content);
			assertTrue(other.arrListItem.get(1).content.startsWith("uploads/chat/"));
			login(me);
		}
	}

	// 空白内容: 发送键不出现, 点了也不发
	@Test
	public void emptyMessageIsNotSent() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		((EditText) chat.findViewById(R.id.etContent)).setText("   ");
		assertEquals(View.GONE, chat.findViewById(R.id.tvSend).getVisibility());
		chat.findViewById(R.id.tvSend).performClick();
		MainScreenTest.idle();
		assertEquals(0, chat.arrListItem.size());
		assertEquals(0, MainScreenTest.call(MainScreenTest.api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).getJSONArray("list").size());
	}

	// 会话列表: 未读角标、平台行角标, 点开聊天, 滑开删除
	@Test
	public void conversationList() throws Exception {
		saveNews("好友", 3);
		app.pingtaiNewCount = 5;
		xiaoxiActivity list = Robolectric.setupActivity(xiaoxiActivity.class);
		ListView lv = list.findViewById(R.id.lvList);
		assertEquals("5", ((TextView) list.findViewById(R.id.tvPtBadge)).getText().toString());
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("3", ((TextView) row.findViewById(R.id.tvItemBadge)).getText().toString());
		lv.performItemClick(row, 2, 2);
		assertEquals("好友", opened(list).name);
		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
		assertEquals(0, DBUtil.readNewsList(app, idx(me), null, "").size());
	}

	@Test
	public void searchConversations() throws Exception {
		saveNews("好友", 0);
		saveNews("同事", 0);
		xiaoxiSearchActivity search = Robolectric.setupActivity(xiaoxiSearchActivity.class);
		((EditText) search.findViewById(R.id.etKeyword)).setText("同");
		ListView lv = search.findViewById(R.id.lvList);
		assertEquals(1, search.arrItems.size());
		lv.performItemClick(null, 1, 1);
		assertEquals("同事", opened(search).name);
	}

	// 选位置: 百度替身没有地图结果, 用户自己填地址; 点位置气泡查看
	@Test
	public void locationIsTypedAndSent() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		chat.findViewById(R.id.chatting_position_btn).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		LocationActivity pick = Robolectric.buildActivity(LocationActivity.class, it).setup().get();
		EditText address = pick.findViewById(R.id.etAddress);
		shadowOf(pick).setCurrentFocus(address); // Robolectric 的 getCurrentFocus 只认这里给的
		address.setText("北京市海淀区中关村");
		pick.findViewById(R.id.loOption).performClick();
		shadowOf(chat).receiveResult(it, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		MainScreenTest.await(() -> chat.arrListItem.size() == 1);
		assertEquals(4, chat.arrListItem.get(0).fileType);
		chat.adapter.getView(0, null, null).findViewById(R.id.tvMyPosition).performClick();
		assertEquals("北京市海淀区中关村", shadowOf(chat).getNextStartedActivity().getStringExtra("strAddress"));
	}

	// 录一段视频发出, 点气泡播放
	@Test
	public void videoIsRecordedSentAndPlayed() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		chat.findViewById(R.id.chatting_video_btn).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		videoCaptureActivity rec = Robolectric.buildActivity(videoCaptureActivity.class, it).setup().get();
		rec.findViewById(R.id.btnRecord).performClick();
		MainScreenTest.idle();
		rec.findViewById(R.id.btnRecord).performClick();
		Files.write(new File(it.getStringExtra("save_path")).toPath(), new byte[] {1, 2, 3}); // 相机替身不写文件
		rec.findViewById(R.id.btnSend).performClick();
		shadowOf(chat).receiveResult(it, Activity.RESULT_OK, shadowOf(rec).getResultIntent());
		MainScreenTest.await(() -> chat.arrListItem.size() == 1);
		MessageItem video = chat.arrListItem.get(0);
		assertEquals(3, video.fileType);
		chat.adapter.getView(0, null, null).findViewById(R.id.ivMyVideoPlay).performClick();
		shipinActivity play = Robolectric.buildActivity(shipinActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		VideoView view = play.findViewById(R.id.videoView);
		assertTrue(view.isPlaying());
		assertEquals(NetConfiguration.getMediaURL(video.content), shadowOf(view).getVideoURIString());
	}

	// 聊天记录: 多选删除 (服务器和本地都删), 在记录里搜索
	@Test
	public void historyDeletesAndSearches() throws Exception {
		chattingActivity chat = chatWithPicture();
		chat.findViewById(R.id.loOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		chattingLogActivity log = Robolectric.buildActivity(chattingLogActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals(2, log.arrListItem.size());
		log.findViewById(R.id.loOption).performClick();
		log.adapter.getView(1, null, null).findViewById(R.id.ivMyCheck).performClick();
		log.findViewById(R.id.btnDelete).performClick();
		MainScreenTest.await(() -> log.arrListItem.size() == 1);
		assertEquals("你好", log.arrListItem.get(0).content);
		assertEquals(1, MainScreenTest.call(MainScreenTest.api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).getJSONArray("list").size());
		log.findViewById(R.id.llSearch).performClick();
		chattingSearchActivity search = Robolectric.buildActivity(chattingSearchActivity.class, shadowOf(log).getNextStartedActivity()).setup().get();
		EditText keyword = search.findViewById(R.id.etKeyword);
		shadowOf(search).setCurrentFocus(keyword);
		keyword.setText("你");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, search.arrItems.size());
	}

	// 最近聊天文件: 发出的图片在其中, 点开全屏看, 编辑删除
	@Test
	public void recentFilesShowAndDeleteSentPicture() throws Exception {
		chattingActivity chat = chatWithPicture();
		chat.findViewById(R.id.loOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		recentFileActivity files = Robolectric.buildActivity(recentFileActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals(1, files.arrDirs.get(0).files.size());
		files.adapter.getView(0, null, null).findViewById(R.id.ivPhoto1).performClick();
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ScalableGallery) view.findViewById(R.id.gallery)).getAdapter().getCount());
		files.findViewById(R.id.loOption).performClick();
		files.adapter.getView(0, null, null).findViewById(R.id.ivPhotoCheck1).performClick();
		files.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, files.arrDirs.size());
		assertTrue(new File(files.userDir).list().length == 0);
	}

	// 全屏看图 (好友相册那样带标题栏) 并保存到本地
	@Test
	public void imageViewerSavesPicture() throws Exception {
		String url = NetConfiguration.getMediaURL(chatWithPicture().arrListItem.get(1).content);
		Intent it = new Intent(app, ImageViewActivity.class).putExtra("image_list", new ArrayList<String>(Collections.singletonList(url)))
				.putExtra("if_title_show", true).putExtra("isFromYonghuZhiliao", true);
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, it).setup().get();
		MainScreenTest.await(() -> view.imageLoader.getDiscCache().get(url).exists());
		view.findViewById(R.id.loOption).performClick();
		File saved = new File(MyUtil.getMonthPath(app, idx(me), 1, 0), "sucaiku_" + url.replaceAll(".*/", ""));
		MainScreenTest.await(saved::exists);
	}

	chattingActivity chatWithPicture() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		chat.onTextSendRequest("你好");
		chat.findViewById(R.id.chatting_album_btn).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		ArrayList<String> images = new ArrayList<String>(Collections.singletonList(picture()));
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, images));
		MainScreenTest.await(() -> chat.arrListItem.size() == 2);
		return chat;
	}

	void saveNews(String name, int unread) {
		NewsItem item = news(0, name.hashCode(), name);
		item.content = "在吗";
		item.msgDate = "" + System.currentTimeMillis();
		DBUtil.addNews(app, item, unread);
	}

	static NewsItem opened(Activity from) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(chattingActivity.class.getName(), it.getComponent().getClassName());
		return it.getParcelableExtra("sel_item");
	}

	chattingActivity open(NewsItem item) {
		return Robolectric.buildActivity(chattingActivity.class, new Intent(app, chattingActivity.class).putExtra("sel_item", item)).setup().get();
	}

	NewsItem news(int isGroup, long target, String name) {
		NewsItem item = new NewsItem();
		item.isGroup = isGroup;
		item.userIdx = app.user.getUserIdx();
		item.targetIdx = target;
		item.name = name;
		item.chatType = 1;
		return item;
	}

	String picture() throws Exception {
		File f = new File(app.getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	void login(JSONObject u) throws Exception {
		app.user.setPropertys(new org.json.JSONObject(u.toJSONString()));
	}

	static String token(JSONObject u) { return u.getString("userToken"); }

	static String id(JSONObject u) { return u.getString("userIdx"); }

	static long idx(JSONObject u) { return u.getLongValue("userIdx"); }
}
