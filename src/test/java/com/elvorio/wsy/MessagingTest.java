/*
 * Drives the chat screens end to end against the in-process backend. Each test first registers two
 * users who are friends and logs in as the first. Screens are opened from intents built by the
 * helpers at the bottom, and their views are clicked directly. Messages are sent through the UI or
 * straight through the app's CallUtils interfaces. Results are checked in up to three places: the
 * activity's arrListItem, the local news table read by DBUtil, and the server's own lists. Pages
 * that a chat starts are caught with next(), built with open(), and answered with back() or
 * receiveResult.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.elvorio.wsy.dlg.SaveDialog;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;

// 消息 (作业 14-23): 会话列表、聊天窗口和它打开的页面, 经应用自己的界面, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		logInWithFriend();
	}

	// 给好友和群发文字加表情、图片; 对方打开聊天就收到; 会话列表显示最后一条
	@Test
	public void chatWithFriendAndGroup() throws Exception {
		// Creates, as me, a group that contains the friend. The server answers with the new
		// group's id as a string, which becomes the group chat's target.
		String group = call(api(CallUtils.makeMsgGroup.class).getCall(token(me), "", "群聊", id(friend))).getString("groupIdx");
		// Runs the same scenario twice: pass 0 is the one-to-one chat with the friend, pass 1 is
		// the group chat.
		for (int isGroup = 0; isGroup < 2; isGroup++) {
			long target = isGroup == 0 ? idx(friend) : Long.parseLong(group);
			chattingActivity chat = open(news(isGroup, target, "对方"));
			// Opening the chat must register that activity as the app's current chat window.
			assertSame(chat, app.chatWindow);
			((EditText) chat.findViewById(R.id.etContent)).setText("你好");
			chat.findViewById(R.id.chatting_emoji_btn).performClick();
			idle();
			// The emoji is found by its tag in the first emoji panel and is appended to the typed
			// text, so the sent text becomes "你好f001".
			chat.findViewById(R.id.secEmojiSubPan1).findViewWithTag("f001").performClick();
			chat.findViewById(R.id.tvSend).performClick();
			chat.findViewById(R.id.chatting_album_btn).performClick();
			// Feeds back one 40x30 picture. The image message gets type 1 and stores height over
			// width as extra: 30 / 40 = 0.75.
			shadowOf(chat).receiveResult(next(chat, MultiImageSelectorActivity.class), Activity.RESULT_OK, picked(picture()));
			await(() -> chat.arrListItem.size() == 2);
			assertEquals("你好f001", chat.arrListItem.get(0).content);
			assertEquals(1, chat.arrListItem.get(1).fileType);
			assertEquals("0.75", chat.arrListItem.get(1).extra);
			// The first row of my local news list carries the picture's content, so the
			// conversation list shows the last message sent.
			assertEquals(chat.arrListItem.get(1).content, DBUtil.readNewsList(app, idx(me), null, "").get(0).content);

			// Switches the logged-in user to the friend. On pass 0 the friend's chat target is me;
			// on pass 1 it is the same group.
			logIn(friend);
			chattingActivity other = open(news(isGroup, isGroup == 0 ? idx(me) : target, "对方"));
			await(() -> other.arrListItem.size() == 2);
			assertEquals("你好f001", other.arrListItem.get(0).content);
			// On the receiving side the picture arrives as a server path under uploads/chat/, not
			// the sender's local file.
			assertTrue(other.arrListItem.get(1).content.startsWith("uploads/chat/"));
			// Logs back in as me so the next pass sends from the right account.
			logIn(me);
		}
	}

	// 出错: 空白内容: 发送键不出现, 点了也不发
	@Test
	public void emptyMessageIsNotSent() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		((EditText) chat.findViewById(R.id.etContent)).setText("   ");
		// Whitespace-only content keeps the send button hidden. A forced click must still send
		// nothing, locally or to the server.
		assertEquals(View.GONE, chat.findViewById(R.id.tvSend).getVisibility());
		chat.findViewById(R.id.tvSend).performClick();
		idle();
		assertEquals(0, chat.arrListItem.size());
		assertEquals(0, list(api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).size());
	}

	// 会话列表: 未读角标, 点开聊天, 滑开删除 (平台行见 PingtaiTest)
	@Test
	public void conversationList() throws Exception {
		// Writes a conversation with three unread messages straight into the local database,
		// bypassing the server.
		saveNews("好友", 3);
		xiaoxiActivity list = open(xiaoxiActivity.class);
		ListView lv = list.findViewById(R.id.lvList);
		// The test expects the saved conversation at adapter position 2, with its three unread
		// messages shown as badge "3".
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("3", text(row, R.id.tvItemBadge));
		lv.performItemClick(row, 2, 2);
		assertEquals("好友", opened(list).name);
		// Presses the first button of the row's swipe menu, which must remove the conversation
		// from the local table.
		swipeMenu(row);
		assertEquals(0, DBUtil.readNewsList(app, idx(me), null, "").size());
	}

	@Test
	public void searchConversations() throws Exception {
		saveNews("好友", 0);
		saveNews("同事", 0);
		xiaoxiSearchActivity search = open(xiaoxiSearchActivity.class);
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
		// The position button must launch the location picker. Its intent is kept so the picker's
		// result can be delivered against the same request.
		chat.findViewById(R.id.chatting_position_btn).performClick();
		Intent it = next(chat);
		LocationActivity pick = open(it);
		type(pick, R.id.etAddress, "北京市海淀区中关村");
		// Confirms the typed address. back() then hands the picker's result to the chat.
		pick.findViewById(R.id.loOption).performClick();
		back(chat, it, pick);
		await(() -> chat.arrListItem.size() == 1);
		// The test expects the location message to have fileType 4.
		assertEquals(4, chat.arrListItem.get(0).fileType);
		// Tapping my position bubble must open a page whose strAddress extra is the typed address.
		chat.adapter.getView(0, null, null).findViewById(R.id.tvMyPosition).performClick();
		assertEquals("北京市海淀区中关村", next(chat).getStringExtra("strAddress"));
	}

	// 录一段视频发出, 点气泡播放
	@Test
	public void videoIsRecordedSentAndPlayed() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		chat.findViewById(R.id.chatting_video_btn).performClick();
		Intent it = next(chat);
		videoCaptureActivity rec = open(it);
		// The first press starts recording and the second stops it, with the main looper advanced
		// in between.
		rec.findViewById(R.id.btnRecord).performClick();
		idle();
		rec.findViewById(R.id.btnRecord).performClick();
		Files.write(new File(it.getStringExtra("save_path")).toPath(), new byte[] {1, 2, 3}); // 相机替身不写文件
		rec.findViewById(R.id.btnSend).performClick();
		back(chat, it, rec);
		await(() -> chat.arrListItem.size() == 1);
		MessageItem video = chat.arrListItem.get(0);
		// The test expects the video message to have fileType 3.
		assertEquals(3, video.fileType);
		chat.adapter.getView(0, null, null).findViewById(R.id.ivMyVideoPlay).performClick();
		shipinActivity play = open(next(chat));
		VideoView view = play.findViewById(R.id.videoView);
		// The player must start at once, pointed at the media URL built from the message's server
		// path.
		assertTrue(view.isPlaying());
		assertEquals(NetConfiguration.getMediaURL(video.content), shadowOf(view).getVideoURIString());
	}

	// 聊天记录: 多选删除 (服务器和本地都删), 在记录里搜索
	@Test
	public void historyDeletesAndSearches() throws Exception {
		chattingActivity chat = chatWithPicture();
		// The options button opens a dialog, and its item 0 leads to the chat log.
		chat.findViewById(R.id.loOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		chattingLogActivity log = open(next(chat));
		assertEquals(2, log.arrListItem.size());
		log.findViewById(R.id.loOption).performClick();
		// Enters selection mode and ticks row 1, the picture, so only the text "你好" remains.
		log.adapter.getView(1, null, null).findViewById(R.id.ivMyCheck).performClick();
		log.findViewById(R.id.btnDelete).performClick();
		await(() -> log.arrListItem.size() == 1);
		assertEquals("你好", log.arrListItem.get(0).content);
		// The server's friend chat list must also drop to one message.
		assertEquals(1, list(api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).size());
		log.findViewById(R.id.llSearch).performClick();
		chattingSearchActivity search = open(next(log));
		// type() focuses and fills the keyword field. The search itself runs on the IME search
		// action that follows, and only "你好" matches "你".
		type(search, R.id.etKeyword, "你");
		((EditText) search.findViewById(R.id.etKeyword)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, search.arrItems.size());
	}

	// 最近聊天文件: 发出的图片在其中, 点开全屏看, 编辑删除
	@Test
	public void recentFilesShowAndDeleteSentPicture() throws Exception {
		chattingActivity chat = chatWithPicture();
		chat.findViewById(R.id.loOption).performClick();
		// Item 1 of the options dialog opens the recent files page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		recentFileActivity files = open(next(chat));
		// The picture sent by chatWithPicture is the only file in the first folder group.
		assertEquals(1, files.arrDirs.get(0).files.size());
		files.adapter.getView(0, null, null).findViewById(R.id.ivPhoto1).performClick();
		ImageViewActivity view = open(next(files));
		assertEquals(1, ((ScalableGallery) view.findViewById(R.id.gallery)).getAdapter().getCount());
		// The options button switches to edit mode. After ticking the first photo, delete must
		// empty both the folder groups and the user's folder on disk.
		files.findViewById(R.id.loOption).performClick();
		files.adapter.getView(0, null, null).findViewById(R.id.ivPhotoCheck1).performClick();
		files.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, files.arrDirs.size());
		assertTrue(new File(files.userDir).list().length == 0);
	}

	// 全屏看图 (好友相册那样带标题栏) 并保存到本地
	@Test
	public void imageViewerSavesPicture() throws Exception {
		String url = NetConfiguration.getMediaURL("images/splash.png");
		Intent it = new Intent(app, ImageViewActivity.class).putExtra("image_list", new ArrayList<String>(Collections.singletonList(url)))
				.putExtra("if_title_show", true).putExtra("isFromYonghuZhiliao", true);
		ImageViewActivity view = open(it);
		// Waits until the image loader has the picture in its disk cache, since saving reads it
		// from there.
		await(() -> view.imageLoader.getDiscCache().get(url).exists());
		view.findViewById(R.id.loOption).performClick();
		// The saved name is "sucaiku_" plus the URL's last path segment. The regex drops
		// everything up to the last slash, so ".../images/splash.png" gives "sucaiku_splash.png".
		File saved = new File(MyUtil.getMonthPath(app, idx(me), 1, 0), "sucaiku_" + url.replaceAll(".*/", ""));
		await(() -> saved.exists() && ShadowDialog.getLatestDialog() instanceof SaveDialog);
	}

	/**
	 * Opens a chat with the friend and leaves it holding two messages: text "你好" at index 0 and
	 * one picture at index 1.
	 */
	chattingActivity chatWithPicture() throws Exception {
		chattingActivity chat = open(news(0, idx(friend), "好友"));
		// Sends the text through the activity's callback instead of the input field and send
		// button.
		chat.onTextSendRequest("你好");
		chat.findViewById(R.id.chatting_album_btn).performClick();
		shadowOf(chat).receiveResult(next(chat), Activity.RESULT_OK, picked(picture()));
		await(() -> chat.arrListItem.size() == 2);
		return chat;
	}

	/**
	 * Stores a one-to-one conversation in the local database only. The name's hashCode serves as
	 * the target id, so different names get different targets; the current time becomes its date.
	 */
	void saveNews(String name, int unread) {
		NewsItem item = news(0, name.hashCode(), name);
		item.content = "在吗";
		item.msgDate = "" + System.currentTimeMillis();
		DBUtil.addNews(app, item, unread);
	}

	/**
	 * Asserts that from started a chat, and returns the conversation passed to it as sel_item.
	 */
	NewsItem opened(Activity from) {
		return next(from, chattingActivity.class).getParcelableExtra("sel_item");
	}

	chattingActivity open(NewsItem item) {
		return open(new Intent(app, chattingActivity.class).putExtra("sel_item", item));
	}

	/**
	 * Builds the conversation item a chat is opened with. userIdx is read from the app's current
	 * user, so it follows the last logIn().
	 */
	NewsItem news(int isGroup, long target, String name) {
		NewsItem item = new NewsItem();
		item.isGroup = isGroup;
		item.userIdx = app.user.getUserIdx();
		item.targetIdx = target;
		item.name = name;
		item.chatType = 1;
		return item;
	}
}
