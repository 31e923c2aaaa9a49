/*
 * Drives the group screens under Robolectric through the app's own activities against the
 * in-process backend, then reads server state back with direct API calls to confirm what the UI
 * did. setUp logs in as me with friend and adds friend2, so every test starts with me holding two
 * friends. The group helper creates a group as me and returns its id as a string, and profile
 * opens the group profile screen for such an id and waits for it to settle. Several tests chain
 * screens by taking the intent a screen started, opening it, and handing its result back to the
 * screen that started it.
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.CreateGroupActivity;
import com.elvorio.wsy.qun.LiaotianshiMainActivity;
import com.elvorio.wsy.qun.QunMemberActivity;
import com.elvorio.wsy.qun.QunQrActivity;
import com.elvorio.wsy.qun.QunZhiliaoActivity;
import com.elvorio.wsy.qun.QunZhiliaoGengduoActivity;
import com.elvorio.wsy.qun.SelectMemberActivity;
import com.elvorio.wsy.qun.TuanduiQunListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.net.CallUtils;

// 群, 经应用自己的界面, 对着进程内的替代后台; 我 (me) 有两个好友 friend、friend2
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends ServerTestSupport {
	/**
	 * Second friend of me, registered and befriended in setUp; the leave-and-dissolve test uses it
	 * as a member who never leaves.
	 */
	JSONObject friend2;

	@Before
	public void setUp() throws Exception {
		logInWithFriend();
		// Must follow logInWithFriend, which sets up me, so that befriend has both users.
		befriend(me, friend2 = register("好友二"));
	}

	// 聊天室列表: 我的好友群, 点开看群资料; “+” 建好友群
	@Test
	public void chatRoomsList() throws Exception {
		// Type 1 creates a friend group through makeMsgGroup, the kind the chat-room list shows.
		String g = group(1, "老友群", id(friend));
		Activity list = open(LiaotianshiMainActivity.class);
		ListView lv = list.findViewById(R.id.lvList);
		// The list fills asynchronously, so the test waits for the one row before reading it.
		await(() -> lv.getAdapter().getCount() == 1);
		assertEquals("老友群", text(lv.getAdapter().getView(0, null, lv), R.id.tvItemName));
		lv.performItemClick(null, 0, 0);
		Intent it = next(list, QunZhiliaoActivity.class);
		// The group id travels as a long extra; prefixing "" turns it into a string comparable
		// with the groupIdx string from the server.
		assertEquals(g, "" + it.getLongExtra("IT_KEY_IDX", 0));
		// From-type 1 marks the chat-room list as the origin; the team list passes 0 instead.
		assertEquals(1, it.getIntExtra("IT_KEY_FROME_TYPE", -1));
		list.findViewById(R.id.loOption).performClick();
		assertEquals(1, next(list, CreateGroupActivity.class).getIntExtra("IT_KEY_FROME_TYPE", -1));
	}

	// 团队群: 点开看群资料, 长按从列表删掉
	@Test
	public void teamGroupsList() throws Exception {
		// Type 0 creates a team group through makeGroup, here with one team member.
		String g = group(0, "团队群", id(teamMember("张三")));
		Activity list = open(TuanduiQunListActivity.class);
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lvList)).getRefreshableView();
		// The single group sits at position 1, because position 0 of the pull-to-refresh list is
		// its header row.
		await(() -> rows(lv) == 1);
		lv.performItemClick(null, 1, 1);
		assertEquals(0, next(list, QunZhiliaoActivity.class).getIntExtra("IT_KEY_FROME_TYPE", -1));
		// The long-click listener is called directly, and confirm() then accepts the dialog it
		// shows.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		confirm();
		settled(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.tvNotExist).getVisibility());
		// Removing from the list only drops the group from my contact list, while getGroupInfo
		// still returns the group.
		assertEquals(0, call(api(CallUtils.getGroupContactList.class).getCall(token(me), "")).getJSONArray("contactList").size());
		assertEquals(g, call(api(CallUtils.getGroupInfo.class).getCall(token(me), "", g, "0")).getJSONObject("info").getString("groupIdx"));
	}

	// 从聊天室列表建群: 选两个好友, 起名, 进群聊
	@Test
	public void createGroup() throws Exception {
		CreateGroupActivity create = open(new Intent(app, CreateGroupActivity.class).putExtra("IT_KEY_FROME_TYPE", 1));
		ListView lv = create.findViewById(R.id.lvList);
		// The two rows are friend and friend2, the only friends of me.
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			lv.getAdapter().getView(i, null, lv);
			lv.performItemClick(null, i, i);
		}
		create.findViewById(R.id.loOption).performClick();
		// The latest alert dialog is the name prompt shown after the members are chosen.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etValue)).setText("周末群");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new group opens in chattingActivity as a NewsItem with isGroup 1.
		NewsItem chat = next(create, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(1, chat.isGroup);
		assertEquals("周末群", chat.name);
		JSONObject info = call(api(CallUtils.getGroupInfo.class).getCall(token(me), "", "" + chat.targetIdx, "1")).getJSONObject("info");
		// A count of 3 is me plus the two chosen friends.
		assertEquals(3, info.getIntValue("memberCount"));
	}

	// 没选成员: 提示, 不弹起名框, 不建群
	@Test
	public void createGroupNeedsMembers() throws Exception {
		CreateGroupActivity create = open(new Intent(app, CreateGroupActivity.class).putExtra("IT_KEY_FROME_TYPE", 1));
		// Waiting for the screen to settle ensures the click happens after loading, so the toast
		// comes from the empty selection.
		settled(create);
		create.findViewById(R.id.loOption).performClick();
		assertEquals(app.getString(R.string.msg_qingxuanze_tuikaungyuan), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The group list of type "1" stays empty, so no friend group was created.
		assertEquals(0, list(api(CallUtils.getGroupList.class).getCall(token(me), "", "1")).size());
	}

	// 群资料: 改群名 (会话列表跟着改), 设群公告, 发消息进群聊
	@Test
	public void groupProfile() throws Exception {
		String g = group(1, "老友群", id(friend));
		QunZhiliaoActivity p = profile(1, g);
		assertEquals("老友群", text(p, R.id.tvName));
		edit(p, R.id.tvName, "新名字");
		edit(p, R.id.tvNews, "周五聚餐");
		JSONObject info = call(api(CallUtils.getGroupInfo.class).getCall(token(me), "", g, "1")).getJSONObject("info");
		assertEquals("新名字", info.getString("groupName"));
		assertEquals("周五聚餐", info.getString("groupNews"));
		// The rename sends a ChangeGroupInfo broadcast carrying the new name; findFirst().get()
		// throws if no such broadcast was sent.
		Intent b = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.elvorio.wsy.action.ChangeGroupInfo".equals(i.getAction())).findFirst().get();
		assertEquals("新名字", b.getStringExtra("groupName"));
		p.findViewById(R.id.btnChat).performClick();
		NewsItem chat = next(p, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(g, "" + chat.targetIdx);
		assertEquals("新名字", chat.name);
	}

	// 群成员 (团队群, 我是群主): 加一个团队成员, 删一个
	@Test
	public void manageMembers() throws Exception {
		// Only 阿甲 goes into the group at first, so 阿乙 is the member to add.
		JSONObject a = teamMember("阿甲"), b = teamMember("阿乙");
		String g = group(0, "团队群", id(a));
		QunZhiliaoActivity p = profile(0, g);
		p.findViewById(R.id.tvMember).performClick();
		Intent it = next(p, QunMemberActivity.class);
		// IT_KEY_1 carries my idx, the owner of the group.
		assertEquals(idx(me), it.getLongExtra("IT_KEY_1", 0));
		QunMemberActivity m = open(it);
		settled(m);
		m.findViewById(R.id.loOption).performClick();
		Intent sel = next(m, SelectMemberActivity.class);
		Activity s = open(sel);
		ListView lv = s.findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// The picker lists both team members in no fixed order, so the row for 阿乙 is found by its
		// name.
		int pos = text(lv.getAdapter().getView(0, null, lv), R.id.tvName).equals("阿乙") ? 0 : 1;
		lv.getAdapter().getView(pos, null, lv);
		lv.performItemClick(null, pos, pos);
		s.findViewById(R.id.loOption).performClick();
		// The picker's result is delivered to the member screen by hand, as a started activity's
		// result would otherwise never reach it here.
		shadowOf(m).receiveResult(sel, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// The three entries are me, 阿甲 and 阿乙.
		await(() -> m.arrItems.size() == 3);
		ListView ml = m.findViewById(R.id.lvList);
		View row = ml.getAdapter().getView(1 + ml.getHeaderViewsCount(), null, ml); // 阿甲
		swipeMenu(row);
		confirm();
		settled(m);
		// After 阿甲 is deleted, the server's member list holds only me and 阿乙, in that order.
		assertEquals("[" + id(me) + ", " + id(b) + "]", call(api(CallUtils.getGroupMember.class).getCall(token(me), "", g, "0")).getJSONArray("memberList")
				.stream().map(o -> ((JSONObject) o).getString("userIdx")).toList().toString());
		m.onBackPressed();
		// The member screen's result code is passed back to the profile, which then shows the new
		// count.
		shadowOf(p).receiveResult(it, shadowOf(m).getResultCode(), null);
		settled(p);
		assertTrue(text(p, R.id.tvMember).endsWith("(2)"));
	}

	// 群二维码: 显示并存到本地
	@Test
	public void groupQrCode() throws Exception {
		String g = group(1, "老友群", id(friend));
		QunZhiliaoActivity p = profile(1, g);
		p.findViewById(R.id.tvQr).performClick();
		Intent it = next(p, QunQrActivity.class);
		assertEquals("老友群", it.getStringExtra("IT_KEY_NAME"));
		Activity qr = open(it);
		qr.findViewById(R.id.ivQrSave).performClick();
		String saved = app.getString(R.string.msg_tupian_yibaocundao);
		// The toast text is the saved message followed by the file path, and it appears only after
		// saving completes.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
		// Stripping the message prefix and the full-width "！" leaves the path of the saved image.
		String path = ShadowToast.getTextOfLatestToast().substring(saved.length()).replace("！", "");
		assertTrue(new File(path).length() > 0);
	}

	// 更多设置: 清空聊天记录, 成员退出群, 群主解散群; 群资料页随之关闭
	@Test
	public void leaveAndDissolve() throws Exception {
		String g = group(1, "老友群", id(friend) + "," + id(friend2));
		// friend2 posts one message, so both viewers start with one entry in the group's chat
		// history.
		call(api(CallUtils.sendMsgGroup.class).getCall(token(friend2), "", "大家好", "0", "", "1", g));
		// friend leaves before me dissolves, so friend's pass still finds the group.
		for (JSONObject u : new JSONObject[] {friend, me}) {
			logIn(u);
			QunZhiliaoActivity p = profile(1, g);
			p.findViewById(R.id.tvMore).performClick();
			Intent it = next(p, QunZhiliaoGengduoActivity.class);
			Activity more = open(it);
			// The button reads dissolve for the owner and leave for a member.
			assertEquals(app.getString(u == me ? R.string.label_jiesanqun : R.string.label_tuichuqun), text(more, R.id.btnConfirm));
			// My pass still sees one message after friend cleared theirs, so clearing only affects
			// the user who does it.
			assertEquals(1, list(api(CallUtils.getGroupChatList.class).getCall(token(u), "", "", "1", "0", g)).size());
			more.findViewById(R.id.liQingkong).performClick();
			actionSheet(more);
			assertTrue(list(api(CallUtils.getGroupChatList.class).getCall(token(u), "", "", "1", "0", g)).isEmpty());
			more.findViewById(R.id.btnConfirm).performClick();
			confirm();
			back(p, it, more);
			// Leaving or dissolving also finishes the group profile screen beneath.
			assertTrue(p.isFinishing());
		}
		// friend2 never left, so its empty group list shows that dissolving removed the group for
		// everyone.
		assertEquals(0, list(api(CallUtils.getGroupList.class).getCall(token(friend2), "", "1")).size());
	}

	String group(int type, String name, String members) {
		return call(type == 0 ? api(CallUtils.makeGroup.class).getCall(token(me), "", name, members)
				: api(CallUtils.makeMsgGroup.class).getCall(token(me), "", name, members)).getString("groupIdx");
	}

	QunZhiliaoActivity profile(int type, String g) throws Exception {
		// The profile needs the group id as a long, so the string id is parsed back to a long.
		QunZhiliaoActivity p = open(new Intent(app, QunZhiliaoActivity.class).putExtra("IT_KEY_FROME_TYPE", type)
				.putExtra("IT_KEY_IDX", Long.parseLong(g)).putExtra("IT_KEY_PAGE_TYPE", false));
		settled(p);
		return p;
	}

	// 点一行打开输入页, 输入并保存, 结果交回资料页
	void edit(Activity p, int row, String text) throws Exception {
		p.findViewById(row).performClick();
		Intent it = next(p, InputTextActivity.class);
		Activity in = open(it);
		((EditText) in.findViewById(R.id.etCont)).setText(text);
		in.findViewById(R.id.loOption).performClick();
		// Hands the input screen's result back to the profile, which saves it and refreshes.
		back(p, it, in);
		settled(p);
	}
}
