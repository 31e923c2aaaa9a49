/*
 * Drives the contacts and friend screens through their own activities under Robolectric, checking
 * each outcome both in the views and by querying the server's API as the acting user. Each test
 * registers or reuses users, opens an activity, waits with await or settled for asynchronous
 * loads, clicks views, and then checks the intent that next reports as started, usually by its
 * IT_KEY_IDX extra. The nested Contacts provider serves as the phone's contact store so the
 * phone-contacts screen has rows to read. The images and profile helpers set a user's picture list
 * on the server and build the friend's profile intent.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.HaoyouChazhaoActivity;
import com.elvorio.wsy.haoyou.HaoyouSearchNewActivity;
import com.elvorio.wsy.haoyou.HaoyouShenqingListActivity;
import com.elvorio.wsy.haoyou.HaoyouTianjiaActivity;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoGengduoActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.TuanduiMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.LoopViewPager;
import org.selrivo.net.CallUtils;

// 通讯录与好友, 经应用自己的界面, 对着进程内的替代后台; 我 (me) 与好友 (friend) 已是好友
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each starts logged in as me with friend already accepted;
		// tests such as friendProfileRemarkAndAlbum read index 0 of my friend list and expect the
		// friend there.
		logInWithFriend();
	}

	// 我的团队: 推荐的人按拼音首字母列出, 可搜索, 点开看资料
	@Test
	public void teamContacts() throws Exception {
		JSONObject c = teamMember("张三");
		Activity team = open(TuanduiMainActivity.class);
		ListView lv = team.findViewById(R.id.lvList);
		// The list loads asynchronously, so the adapter may still be null when await first checks
		// it.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2); // 群聊 + 张三
		// Row 1 is the member row, and its alpha header shows the pinyin initial of the member's
		// surname, Z.
		assertEquals("Z", text(lv.getAdapter().getView(1, null, lv), R.id.tvAlpha));
		((EditText) team.findViewById(R.id.etKeyword)).setText("张");
		// The keyword filter applies without waiting: the count drops from 2 to 1, so the matching
		// member is now at position 0.
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		// A missing extra would read as the default 0 and fail the comparison with the member's
		// idx.
		assertEquals(idx(c), next(team, TuanduiYonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	// 团队成员资料: 图片轮播, 屏蔽, 聊天
	@Test
	public void teamMemberProfile() throws Exception {
		JSONObject c = teamMember("张三");
		// Two pictures give the pager two pages, so the auto-advance check below can compute the
		// next page modulo 2.
		images(c, "t1.png,t2.png");
		Activity p = open(new Intent(app, TuanduiYonghuZhiliaoActivity.class).putExtra("IT_KEY_IDX", idx(c)));
		settled(p);
		assertEquals("张三", text(p, R.id.tvName));
		LoopViewPager vp = p.findViewById(R.id.vpNotices);
		int page = vp.getCurrentItem();
		// Advancing the main looper's clock by five seconds lets the pager's timed auto-scroll
		// run; the test expects exactly one step, so page 0 becomes 1 and page 1 wraps to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals((page + 1) % 2, vp.getCurrentItem());
		p.findViewById(R.id.ivPingbi).performClick();
		settled(p);
		// Blocking is checked on the server: the first entry of my block list must carry the
		// member's id as userIdx.
		assertEquals(id(c), list(api(CallUtils.getFriendBlockList.class).getCall(token(me), "")).getJSONObject(0).getString("userIdx"));
		p.findViewById(R.id.ivChat).performClick();
		// The chat screen receives a NewsItem parcel under sel_item; the test checks only its chat
		// type and target.
		NewsItem chat = next(p, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(0, chat.chatType);
		assertEquals(idx(c), chat.targetIdx);
	}

	// 通讯录页 → 好友申请 (清掉新朋友角标): 点开看资料, 同意后双方互为好友
	@Test
	public void acceptFriendRequest() throws Exception {
		JSONObject c = register("阿丙");
		// The request is sent through the API as the new user, so the only pending request for me
		// carries this message.
		call(api(CallUtils.requestAddMsgFriend.class).getCall("41", token(c), "", id(me), "我是阿丙"));
		// Setting the badge beforehand lets the later assert show that opening the request list
		// clears it to 0.
		UtilsMe.setXinpengyouBadge(app, 1);
		MainActivity main = open(MainActivity.class);
		// Tab 1 hosts the contacts page, whose new-friend entry starts the request list.
		main.getTabHost().setCurrentTab(1);
		main.getTabHost().getCurrentView().findViewById(R.id.tvNewFriend).performClick();
		HaoyouShenqingListActivity req = open(next(main, HaoyouShenqingListActivity.class));
		assertEquals(0, UtilsMe.getXinpengyouBadge(app));
		// The pull-to-refresh list has a header row at adapter position 0, so the first request is
		// at position 1.
		ListView lv = ((PullToRefreshListView) req.findViewById(R.id.lvList)).getRefreshableView();
		await(() -> rows(lv) == 1);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("我是阿丙", text(row, R.id.tvParent));
		// Clicking the row opens the requester's profile; the tvTongyi button inside the same row
		// view then accepts the request.
		lv.performItemClick(row, 1, 0);
		assertEquals(idx(c), next(req, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
		row.findViewById(R.id.tvTongyi).performClick();
		// Acceptance is asynchronous, so the activity's first item is polled until its
		// friendStatus becomes 1.
		await(() -> req.arrItems.get(0).friendStatus == 1);
		// Both sides are checked, so a one-way friendship on the server fails the test.
		assertTrue(list(api(CallUtils.getMsgFriendList.class).getCall(token(me), "")).toString().contains("阿丙"));
		assertTrue(list(api(CallUtils.getMsgFriendList.class).getCall(token(c), "")).toString().contains(me.getString("userName")));
	}

	// 手机通讯录里的人: 已注册的可加好友, 已是好友的标明
	@Test
	public void findFriendsInPhoneContacts() throws Exception {
		JSONObject c = register("阿丙");
		// Registering the provider under ContactsContract.AUTHORITY routes the app's contact
		// queries and the inserts below to the Contacts class.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		for (String[] p : new String[][] { { "老丙", c.getString("userPhone") }, { "好友", friend.getString("userPhone") }, { "外卖", "010-12345678" } }) {
			ContentValues v = new ContentValues();
			v.put(Phone.DISPLAY_NAME, p[0]);
			// Mobile numbers are stored spaced 3-4-4 as a phone often shows them, so an 11-digit
			// number becomes three groups of 3, 4 and 4 digits; the landline number does not match
			// the pattern and stays as given.
			v.put(Phone.NUMBER, p[1].replaceFirst("(\\d{3})(\\d{4})(\\d{4})", "$1 $2 $3"));
			app.getContentResolver().insert(Phone.CONTENT_URI, v);
		}
		// Granted before the screen opens, so it can read contacts without a runtime prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Activity req = open(HaoyouShenqingListActivity.class);
		req.findViewById(R.id.liTongxunlu).performClick();
		Activity tx = open(next(req, TongxunluListActivity.class));
		ListView lv = ((PullToRefreshListView) tx.findViewById(R.id.lvList)).getRefreshableView();
		await(() -> lv.getAdapter().getCount() == 3); // 下拉头, 老丙, 好友
		// Position 2 is the existing friend, whose row shows the already-added label.
		assertEquals(app.getString(R.string.label_yitianjia), text(lv.getAdapter().getView(2, null, lv), R.id.tvYiTongyi));
		// Position 1 is the registered non-friend; its add button opens the add-friend screen for
		// that user.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.tvTongyi).performClick();
		assertEquals(idx(c), next(tx, HaoyouTianjiaActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	// 按手机号找人: 非好友 → 加好友页, 好友 → 资料页
	@Test
	public void findUserByPhone() throws Exception {
		JSONObject c = register("阿丙");
		Activity find = open(HaoyouChazhaoActivity.class);
		ListView lv = find.findViewById(R.id.lvList);
		// One activity runs both searches, first for the non-friend and then for the friend; each
		// new keyword replaces the previous result.
		for (JSONObject u : new JSONObject[] { c, friend }) {
			((EditText) find.findViewById(R.id.etKeyword)).setText(u.getString("userPhone"));
			await(() -> lv.getAdapter().getCount() == 1);
			assertEquals(u.getString("userName"), text(lv.getAdapter().getView(0, null, lv), R.id.tvName));
			lv.performItemClick(null, 0, 0);
			// The target depends on friendship: the non-friend goes to the add-friend screen, the
			// friend to the profile screen.
			assertEquals(idx(u), next(find, u == c ? HaoyouTianjiaActivity.class : YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
		}
	}

	// 查无此号: 服务器的提示, 没有结果
	@Test
	public void unknownNumberFindsNobody() throws Exception {
		Activity find = open(HaoyouChazhaoActivity.class);
		((EditText) find.findViewById(R.id.etKeyword)).setText("13700000000");
		// Waiting on the toast also ensures the search has completed before the empty list is
		// checked.
		await(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) find.findViewById(R.id.lvList)).getAdapter().getCount());
	}

	// 发好友申请, 带验证信息
	@Test
	public void sendFriendRequest() throws Exception {
		JSONObject c = register("阿丙");
		Activity add = open(new Intent(app, HaoyouTianjiaActivity.class).putExtra("IT_KEY_IDX", idx(c)));
		type(add, R.id.etYanzheng, "我是你同学");
		add.findViewById(R.id.tvRight).performClick();
		// A successful send finishes the activity with RESULT_OK.
		await(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The request is read from the recipient's side: the first pending request must come from
		// me and carry the typed message.
		JSONObject q = list(api(CallUtils.requestMsgFriendList.class).getCall(token(c), "")).getJSONObject(0);
		assertEquals(idx(me), q.getLongValue("userIdx"));
		assertEquals("我是你同学", q.getString("checkInfo"));
		assertTrue(list(api(CallUtils.getMsgFriendList.class).getCall(token(c), "")).isEmpty()); // 同意之前还不是好友
	}

	// 不碰输入框直接发: 带默认的验证信息
	@Test
	public void sendFriendRequestAsPrefilled() throws Exception {
		JSONObject c = register("阿丁");
		Activity add = open(new Intent(app, HaoyouTianjiaActivity.class).putExtra("IT_KEY_IDX", idx(c)));
		add.findViewById(R.id.tvRight).performClick();
		await(add::isFinishing);
		// The default message is the prefilled label followed by my user name, and it is sent
		// unchanged when the field is left alone.
		assertEquals(app.getString(R.string.label_qingqiu_jia_haoyou) + app.user.getUserName(),
				list(api(CallUtils.requestMsgFriendList.class).getCall(token(c), "")).getJSONObject(0).getString("checkInfo"));
	}

	// 好友资料: 设备注 (InputTextActivity), 看相册 (MyAlbumActivity)
	@Test
	public void friendProfileRemarkAndAlbum() throws Exception {
		images(friend, "p1.png,p2.png");
		Activity p = open(profile());
		settled(p);
		p.findViewById(R.id.liBeizhu).performClick();
		Intent it = next(p, com.elvorio.wsy.input.InputTextActivity.class);
		// The input screen is opened from the intent the profile started, so its result goes back
		// to the profile.
		Activity in = open(it);
		((EditText) in.findViewById(R.id.etCont)).setText("老同学");
		in.findViewById(R.id.loOption).performClick();
		back(p, it, in);
		settled(p);
		// After saving, the profile shows the remark in place of the name, and the server stores
		// it as friendComment.
		assertEquals("老同学", text(p, R.id.tvName));
		assertEquals("老同学", list(api(CallUtils.getMsgFriendList.class).getCall(token(me), "")).getJSONObject(0).getString("friendComment"));
		p.findViewById(R.id.liFriendImg).performClick();
		Activity album = open(next(p, com.elvorio.wsy.wode.MyAlbumActivity.class));
		GridView gv = album.findViewById(R.id.gvAlbum);
		assertEquals(2, gv.getAdapter().getCount());
		// The viewer gets the whole image list plus a current index, so the URL at that index must
		// be the second picture.
		gv.performItemClick(null, 1, 1);
		Intent big = next(album, ImageViewActivity.class);
		assertEquals(UtilsMe.getUserBannerURL(idx(friend), "p2.png"), big.getStringArrayListExtra("image_list").get(big.getIntExtra("current", 0)));
	}

	// 好友设置: 拉黑再解除, 举报入口, 清空聊天记录, 删除好友
	@Test
	public void friendSettingsBlacklistAndDelete() throws Exception {
		Activity p = open(profile());
		settled(p);
		p.findViewById(R.id.liMore).performClick();
		Intent it = next(p, YonghuZhiliaoGengduoActivity.class);
		Activity more = open(it);
		// The same toggle is clicked twice: first it blacklists the friend (list size 1), then it
		// lifts the block (size 0).
		for (int black = 1; black >= 0; black--) {
			more.findViewById(R.id.ivPingbi).performClick();
			settled(more);
			assertEquals(black, list(api(CallUtils.getMsgFriendBlackList.class).getCall(token(me), "")).size());
		}
		more.findViewById(R.id.liTousu).performClick();
		assertEquals(idx(friend), next(more, reportActivity.class).getLongExtra("IT_KEY_IDX", 0));
		// A message from the friend gives the clear-history action something to remove; the count
		// of 1 confirms it exists first.
		call(api(CallUtils.sendMsgFriend.class).getCall(token(friend), "", "你好", "0", "", "1", id(me)));
		assertEquals(1, list(api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).size());
		more.findViewById(R.id.liQingkongliaotian).performClick();
		// Clearing waits for a choice in the action sheet, and deleting below waits for a confirm
		// dialog.
		actionSheet(more);
		assertTrue(list(api(CallUtils.getFriendChatList.class).getCall(token(me), "", "", "1", "0", id(friend))).isEmpty());
		more.findViewById(R.id.btnShanchuHaoyou).performClick();
		confirm();
		back(p, it, more);
		// Deletion returns result type 10 to the profile, which then finishes itself, as the last
		// assert checks.
		assertEquals(10, shadowOf(more).getResultIntent().getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0));
		// The friend's list is checked, so the deletion must hold on both sides on the server.
		assertTrue(list(api(CallUtils.getMsgFriendList.class).getCall(token(friend), "")).isEmpty());
		assertTrue(p.isFinishing());
	}

	// 搜索好友 (按名字或备注)
	@Test
	public void searchFriends() throws Exception {
		Activity s = open(HaoyouSearchNewActivity.class);
		settled(s);
		((EditText) s.findViewById(R.id.etKeyword)).setText("好");
		// The count is checked without waiting, after settled loaded the friends; the keyword
		// matches only the friend.
		ListView lv = s.findViewById(R.id.lvList);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(idx(friend), next(s, YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
	}

	// 举报用户: 选理由提交
	@Test
	public void reportUser() throws Exception {
		Activity r = open(new Intent(app, reportActivity.class).putExtra("IT_KEY_IDX", idx(friend)));
		r.findViewById(R.id.llReportType3).performClick();
		// Selecting a reason shows its check mark.
		assertEquals(View.VISIBLE, r.findViewById(R.id.ivReportType3).getVisibility());
		r.findViewById(R.id.btnOK).performClick();
		await(r::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		List<JSONObject> reports = serverField("reports");
		// The newest entry of the server's reports list is the one just submitted.
		JSONObject last = reports.get(reports.size() - 1);
		assertEquals(idx(friend), last.getLongValue("friendIdx"));
		// The stored content is the text of the chosen reason label.
		assertEquals(app.getString(R.string.label_tousu_yuanyin_3), last.getString("content"));
	}

	// 手机里的通讯录 (联系人的电话), 测试按手机的样子填写
	public static class Contacts extends ContentProvider {
		/**
		 * Each inserted ContentValues is kept as one row in insertion order, whatever the URI.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() { return true; }

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			return uri;
		}

		/**
		 * Every query returns all stored rows regardless of URI, selection or sort order; each
		 * requested column is read from the row's values, and a column the row lacks yields null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues v : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = v.get(projection[i]);
				c.addRow(row);
			}
			return c;
		}

		public String getType(Uri uri) { return null; }

		/**
		 * Deletes and updates change nothing and report zero rows.
		 */
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
	}

	/**
	 * Sets the user's images field on the server as a comma-separated list of file names, acting
	 * with that user's token.
	 */
	void images(JSONObject u, String images) {
		call(api(CallUtils.setUserInfo.class).getCall(token(u), "", Map.of("images", images)));
	}

	/**
	 * Profile intent keyed by the friend's idx, shared by the friend profile tests.
	 */
	Intent profile() {
		return new Intent(app, YonghuZhiliaoActivity.class).putExtra("IT_KEY_IDX", idx(friend));
	}
}
