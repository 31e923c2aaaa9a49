/*
 * Shows and edits one group's profile. On open, and again when the member screen returns OK, it
 * requests the group info and fills in the name, notice and member count. Tapping the name or the
 * notice opens InputTextActivity. The returned text is emoji-filtered and sent as a rename or
 * notice update, and the handler applies it to the screen only after the server confirms.
 */
package com.elvorio.wsy.qun;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.NewsItem;

import org.selrivo.EmojiFilter;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

// 群资料: 群名称、群公告 (群主), 群成员、群二维码、更多设置 (清空、举报、退出或解散), 发消息进群聊
public class QunZhiliaoActivity extends MyBaseActivity2 {
	/**
	 * Request codes for the four child screens. onActivityResult uses them to decide what
	 * RESULT_OK means.
	 */
	private final int REQ_MEMBER = 1, REQ_GENGDUO = 2, REQ_NAME = 3, REQ_NEWS = 4;
	/**
	 * Group type from IT_KEY_FROME_TYPE (-1 if absent). Every request sends it together with the
	 * group id.
	 */
	private int m_nGroupType;
	private long m_lIdx = 0;
	private long m_lMakerIdx = 0;
	// 从聊天窗口打开时, 发消息只需回到聊天
	private boolean m_bFromChat;
	/**
	 * m_strEdit holds the edited text while its request is pending. On success it becomes the name
	 * (61) or the notice (62).
	 */
	private String m_strName = "", m_strNews = "", m_strEdit = "";

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) return;
			hideWaitingView();
			int type = msg.getData().getInt("type");
			JSONObject obj = null;
			try {
				// Content is parsed only when state is not 1. With state 1, or with unparsable
				// content, obj stays null and a network or content error is shown.
				if (msg.getData().getInt("state") != 1) obj = JSON.parseObject(msg.getData().getString("content"));
			} catch (Exception e) { }
			if (obj == null) {
				Toast.makeText(mContext, msg.getData().getInt("state") == 1 ? R.string.error_msg_network : R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!"1".equals(obj.getString("result"))) {
				Toast.makeText(mContext, obj.getString("msg"), Toast.LENGTH_SHORT).show();
				return;
			}
			// 57 is the group info reply, 61 a rename and 62 a notice change. The notice view is
			// refreshed after every successful reply, even a rename.
			if (type == 57) {
				JSONObject info = obj.getJSONObject("info");
				m_lMakerIdx = info.getLongValue("makerIdx");
				m_strNews = MyUtil.getStrFromObj(info.get("groupNews"));
				setName(MyUtil.getStrFromObj(info.get("groupName")));
				((TextView) findViewById(R.id.tvMember)).setText(getString(R.string.label_qunchengyuan) + "(" + info.getIntValue("memberCount") + ")");
			} else if (type == 61) {
				setName(m_strEdit);
				// A confirmed rename is written to the local database and announced by a
				// ChangeGroupInfo broadcast carrying the new name, the id and isGroup 1.
				DBUtil.updateGroupName(mContext, myglobal.user.getUserIdx(), m_lIdx, m_strName, m_nGroupType);
				Intent it = new Intent("com.elvorio.wsy.action.ChangeGroupInfo");
				it.putExtra("groupName", m_strName);
				it.putExtra("groupIdx", m_lIdx);
				it.putExtra("isGroup", 1);
				mContext.sendBroadcast(it);
			} else if (type == 62) {
				m_strNews = m_strEdit;
			}
			((TextView) findViewById(R.id.tvNews)).setText(m_strNews);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao);

		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		// IT_KEY_PAGE_TYPE is read as a boolean here. If it is absent, btnChat opens a new chat
		// screen.
		m_bFromChat = getIntent().getBooleanExtra("IT_KEY_PAGE_TYPE", false);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_qunziliao);
		for (int id : new int[] {R.id.btnBack, R.id.tvName, R.id.tvNews, R.id.tvMember, R.id.tvQr, R.id.tvMore, R.id.btnChat})
			findViewById(id).setOnClickListener(this);
		showImageByLoader(UtilsMe.getGroupImg(m_lIdx, m_nGroupType, false), (ImageView) findViewById(R.id.ivPhoto), optionsPortrait, 0);
		// The waiting overlay is brought to the front and stays hidden until a request shows it.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		getGroupInfo();
	}

	private void setName(String name) {
		m_strName = name;
		((TextView) findViewById(R.id.tvName)).setText(name);
	}

	/**
	 * The member and more-settings screens get the group type, id and creator id. The creator id
	 * is 0 until the info reply arrives.
	 */
	private Intent extras(Class<?> cls) {
		Intent it = new Intent(mContext, cls);
		it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
		it.putExtra("IT_KEY_IDX", m_lIdx);
		it.putExtra("IT_KEY_1", m_lMakerIdx);
		return it;
	}

	/**
	 * The title string serves as both heading and hint, and the current text is the starting
	 * value.
	 */
	private void input(int req, int title, String text) {
		Intent it = new Intent(mContext, InputTextActivity.class);
		it.putExtra("IT_KEY_PAGE_TYPE", 0);
		it.putExtra("IT_KEY_1", getString(title));
		it.putExtra("IT_KEY_2", getString(title));
		it.putExtra("IT_KEY_3", text);
		startActivityForResult(it, req);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.tvName:
			input(REQ_NAME, R.string.label_qingshuru_qunmingcheng, m_strName);
			break;
		case R.id.tvNews:
			input(REQ_NEWS, R.string.label_qungonggao, m_strNews);
			break;
		case R.id.tvMember:
			startActivityForResult(extras(QunMemberActivity.class), REQ_MEMBER);
			break;
		case R.id.tvQr:
			Intent it = new Intent(mContext, QunQrActivity.class);
			it.putExtra("IT_KEY_IDX", m_lIdx);
			it.putExtra("IT_KEY_NAME", m_strName);
			it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
			startActivity(it);
			break;
		case R.id.tvMore:
			startActivityForResult(extras(QunZhiliaoGengduoActivity.class), REQ_GENGDUO);
			break;
		case R.id.btnChat:
			// When opened from a chat, finish() alone returns to it. Otherwise a NewsItem for this
			// group with empty content, extra and date opens the chat screen before this one
			// closes.
			if (!m_bFromChat) {
				NewsItem item = new NewsItem();
				item.isGroup = 1;
				item.userIdx = myglobal.user.getUserIdx();
				item.targetIdx = m_lIdx;
				item.name = m_strName;
				item.content = item.extra = item.msgDate = "";
				item.chatType = m_nGroupType;
				startActivity(new Intent(mContext, chattingActivity.class).putExtra("sel_item", item));
			}
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child screens change nothing.
		if (resultCode != RESULT_OK) return;
		// Member changes reload the info so the count is current. OK from more settings means the
		// group was left or dissolved, so this screen closes too.
		if (requestCode == REQ_MEMBER) getGroupInfo();
		else if (requestCode == REQ_GENGDUO) finish(); // 已退出或解散
		else if (data != null) {
			// The text is trimmed and stripped of emoji. The notice may be empty, but an empty
			// name only shows a prompt and sends no request.
			m_strEdit = EmojiFilter.filterEmoji(data.getStringExtra("IT_KEY_1").trim());
			String token = myglobal.user.getUserToken(), cid = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
			if (requestCode == REQ_NEWS) {
				RetrofitUtils.Request(mContext, 62, RetrofitUtils.createApi(mContext, CallUtils.setGroupNews.class).getCall(token, cid, m_lIdx + "", m_nGroupType + "", m_strEdit), handler);
			} else if (m_strEdit.length() < 1) {
				Toast.makeText(mContext, R.string.label_qingshuru_qunmingcheng, Toast.LENGTH_SHORT).show();
				return;
			} else {
				RetrofitUtils.Request(mContext, 61, RetrofitUtils.createApi(mContext, CallUtils.setGroupName.class).getCall(token, cid, m_lIdx + "", m_nGroupType + "", m_strEdit), handler);
			}
			// The waiting view is shown only when a request was sent; the empty-name path has
			// already returned.
			showWaitingView();
		}
	}

	/**
	 * Requests the group info with type 57. The handler's 57 branch fills in the page.
	 */
	private void getGroupInfo() {
		CallUtils.getGroupInfo raw = RetrofitUtils.createApi(mContext, CallUtils.getGroupInfo.class);
		RetrofitUtils.Request(mContext, 57, raw.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx + "", m_nGroupType + ""), handler);
		showWaitingView();
	}
}
