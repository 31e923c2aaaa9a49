/*
 * Shows the profile of the user whose index arrives in the intent, fetching it from the server as
 * request type 30 and laying out either a friend view or a reduced non-friend view. One Handler
 * receives both that fetch and the remark update (type 31), normalises the response into network
 * error, content error or parsed JSON, and dispatches by type. On creation the page broadcasts a
 * close request so other open profile pages for the same user finish, and it starts listening for
 * that broadcast itself a second later. Remark edits come back from InputTextActivity, go to the
 * server, and on success are written into the local message and news tables.
 */
package com.elvorio.wsy.haoyou;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.input.InputTextActivity;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.wsy.wode.MyAlbumActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * Every server reply arrives on the shared handler, and the fields below are filled from the last
 * successful type 30 response.
 */
public class YonghuZhiliaoActivity extends MyBaseActivity2 {

	/**
	 * Request code for the "more" page; a RESULT_OK from it finishes this page.
	 */
	private final int REQ_GENGDUO = 1;
	/**
	 * Request code for the remark editor; its result starts a type 31 request.
	 */
	private final int REQ_BEIZHU = 2;
	/**
	 * Target user index from "IT_KEY_IDX"; the intent default 0 means no user was given, and
	 * onCreate finishes at once.
	 */
	private long m_lIdx = 0;
	private String m_strUserName = "";
	private String m_strUserFriendComment = "";
	private String m_strUserSign = "";
	private String m_strUserImages = "";
	/**
	 * isShowAction from the server; passed to the moments page as the hidden flag only when the
	 * user is not a friend.
	 */
	private boolean m_bShowAction;

	/**
	 * Raw "info" object; it stays null until a type 30 request succeeds, and the remark success
	 * path writes friendComment back into it.
	 */
	private JSONObject jObjInfo = null;
	/**
	 * True when isMsgFriend is 1; it chooses between the friend and non-friend layouts.
	 */
	private boolean m_bFriend = false;

	/**
	 * Current remark text, shown in tvBeizhu and sent as the editor's initial value.
	 */
	private String m_strBeizhu = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_yonghu_zhiliao_new);

		// getLongExtra falls back to 0 when the extra is absent, so 0 stands for a missing user.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		if (m_lIdx == 0) {
			finish();
		} else {

			initView();

			// 好友知料
			CallUtils.getUserInfo getUserInfo1 = RetrofitUtils.createApi(this, CallUtils.getUserInfo.class);
			// Request type 30 routes the reply to the profile case of handler.
			RetrofitUtils.Request(mContext, 30,
					getUserInfo1.getCall(myglobal.user.getUserToken(),
							MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
							"" + (m_lIdx)),
					handler);
			// Set after sending, so the onResume that follows onCreate sees a fetch in flight and
			// does not send a second one.
			m_bIsGetting = true;

			this.showWaitingView();

			// 같은 사용자의 다른 자료 페지를 모두 닫는다.
			Intent it = new Intent("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close");
			it.putExtra("IT_KEY_IDX", m_lIdx);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);

			//topic를 구독해서 해당하는 사람의 다른 페지창을 닫게하고  지금페지를 열게한다.
			Handler handler = new Handler();
			// This page's own receiver is registered only after a delay, after the close request
			// it just sent has been delivered, so that request closes other pages but not this
			// one.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					IntentFilter itFilter = new IntentFilter();
					itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close");
					LocalBroadcastManager.getInstance(mContext).registerReceiver(
							receiver, itFilter);
				}
			}, 1000);
		}
	}

	/**
	 * True while a profile fetch is pending; the handler clears it on any reply.
	 */
	private boolean m_bIsGetting = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the page, for example from the add-friend or album screens, fetches the
		// profile again, but only when no fetch is still pending.
		if (!m_bIsGetting) {
			// 好友知料
			CallUtils.getUserInfo getUserInfo1 = RetrofitUtils.createApi(this, CallUtils.getUserInfo.class);
			RetrofitUtils.Request(mContext, 30,
					getUserInfo1.getCall(myglobal.user.getUserToken(),
							MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
							"" + (m_lIdx)),
					handler);
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_haoyouziliao));

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				portraitImageView();
			}
		});

		findViewById(R.id.btnPengYouQuan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//查看对方朋友圈隐私设置
				boolean isBukan;
				// For a friend the meShowTa flag is sent as the hidden flag, otherwise
				// isShowAction; for example a non-friend with isShowAction 1 passes true.
				if (m_bFriend) {
					isBukan = m_bBurangKanPengyouquan;
				} else {
					isBukan = m_bShowAction;
				}
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_strUserName);
				it.putExtra("IT_KEY_2", m_strUserSign);
				it.putExtra("IT_KEY_3", isBukan);
				it.putExtra("IT_KEY_4", m_strUserFriendComment);
				it.putExtra("isFriend", m_bFriend);
				startActivity(it);
			}
		});

		findViewById(R.id.btnJiaHaoyou).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});

		findViewById(R.id.btnFaXiaoXi).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				startToChat();
			}
		});

		// The editor returns its text in "IT_KEY_1", which onActivityResult reads under
		// REQ_BEIZHU.
		findViewById(R.id.liBeizhu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, InputTextActivity.class);
				it.putExtra("IT_KEY_PAGE_TYPE", 0);
				it.putExtra("IT_KEY_1", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_2", getString(R.string.label_beizhu));
				it.putExtra("IT_KEY_3", m_strBeizhu);
				startActivityForResult(it, REQ_BEIZHU);
			}
		});

		findViewById(R.id.liFriendImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, MyAlbumActivity.class);
				it.putExtra("isFromYonghuZhiliao", true);
				it.putExtra("userImages", m_strUserImages);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});

		// Passes the whole info object to the "more" page as a JSON string; jObjInfo must already
		// hold a loaded profile.
		findViewById(R.id.liMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, YonghuZhiliaoGengduoActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
				startActivityForResult(it, REQ_GENGDUO);
			}
		});

		// The progress overlay is raised above the content and starts hidden until a request shows
		// it.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * Switches to the non-friend layout: it retitles the page, hides the remark, account, sign,
	 * photo and "more" rows, and shows age, greeting, marital state and origin.
	 */
	private void setFeihaoyou() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_xiangxiziliao));

		findViewById(R.id.liBeizhu).setVisibility(View.GONE);
		findViewById(R.id.liUserName).setVisibility(View.GONE);
		findViewById(R.id.liFriendSign).setVisibility(View.GONE);
		findViewById(R.id.liFriendImg).setVisibility(View.GONE);
		findViewById(R.id.liMore).setVisibility(View.GONE);

		findViewById(R.id.liAge).setVisibility(View.VISIBLE);
		findViewById(R.id.liFriendPronounce).setVisibility(View.VISIBLE);
		findViewById(R.id.liMarryState).setVisibility(View.VISIBLE);
		findViewById(R.id.liFrom).setVisibility(View.VISIBLE);
	}

	/**
	 * meShowTa flag; when it is true a friend sees only the chat button, not the moments button.
	 */
	boolean m_bBurangKanPengyouquan;

	//핸들러를 설정한다.
	public Handler handler = new Handler() {
		// Runs on the main thread for both request types, so field updates here need no locking.
		@Override
		public void handleMessage(Message msg) {
			// A null context means the page is unusable, so the reply is dropped.
			if (mContext == null)
				return;

			m_bIsGetting = false;

			hideWaitingView();

			int type = 0;
			int response_status = 0;
			String result = "";
			JSONObject jsContentObj = null;

			type = msg.getData().getInt("type");
			response_status = msg.getData().getInt("state");
			result = msg.getData().getString("content");

			// 1: 네트워크 오류, 2: 내용 오류, 0: 성공
			if (response_status != 1) {
				response_status = 2;
				try {
					jsContentObj = JSON.parseObject(result);
					if (jsContentObj != null)
						response_status = 0;
				} catch (Exception e) {

				}
			}

			if (response_status == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (response_status == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
					case 30:
						try {
							String isSuccess = "";
							String message = "";
							isSuccess = jsContentObj.getString("result");
							// The server marks success with result "1"; otherwise its msg text is
							// shown as a toast.
							if (isSuccess != null && isSuccess.equals("1")) {
								setDetailInfo(jsContentObj.getJSONObject("info"));
							} else {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;

					case 31:
						try {
							String isSuccess = "";
							String message = "";
							isSuccess = jsContentObj.getString("result");
							if (isSuccess != null && isSuccess.equals("1")) {
								// The remark is stored in jObjInfo so the "more" page receives the
								// updated value.
								jObjInfo.put("friendComment", m_strBeizhu);
								setBeizhu(m_strBeizhu);

								//그리고 설정한 친구에 대한 비고를 Message와 NewsList도  SQLite에 Update한다.
								MessageItem item = new MessageItem();
								item.senderName = m_strUserName;
								item.friendComment = m_strBeizhu;
								item.userIdx = myglobal.user.getUserIdx();
								item.senderIdx = m_lIdx;
								DBUtil.updateMessageName(mContext, item);
								DBUtil.updateNewsName(mContext, item);

								//앞에 친구목록과 뉴스가 가 열린 상태인 경우
								Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
								mContext.sendBroadcast(it);
							} else {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}

		}
	};

	//정보설정
	private void setDetailInfo(JSONObject jObj) {
		try {
			jObjInfo = jObj;

			//사용자 Image를 설정한다.
			String pic_url = UtilsMe.getUserImg(m_lIdx, false);
			MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
			showImageByLoader(UtilsMe.getUserImg(m_lIdx, false), (RoundedImageView) findViewById(R.id.ivPhoto),
					optionsPortrait,
					0);

			m_strUserName = jObj.getString("userName");
			m_strUserFriendComment = jObj.getString("friendComment");
			// Each of the three flags is true only when its field equals 1; a missing field reads
			// as 0, which gives false.
			m_bFriend = jObj.getIntValue("isMsgFriend") == 1;
			m_bShowAction = jObj.getIntValue("isShowAction") == 1;
			m_bBurangKanPengyouquan = jObj.getIntValue("meShowTa") == 1;

			// Non-friends see only public fields plus the moments and add-friend buttons.
			if (!m_bFriend) {
				//비친구일경우
				setFeihaoyou();

				((TextView) findViewById(R.id.tvName)).setText(m_strUserName);
				((TextView) findViewById(R.id.tvAge)).setText("" + Utils.getAgeFromMili(jObj.getLongValue("userBirthday")));
				((TextView) findViewById(R.id.tvFriendPronounce)).setText(jObj.getString("sendSay"));
				((TextView) findViewById(R.id.tvMarryState)).setText(UtilsMe.getMarryState(mContext, jObj.getIntValue("marryState")));
				((TextView) findViewById(R.id.tvFrom)).setText(jObj.getString("comefrom"));

				findViewById(R.id.btnPengYouQuan).setVisibility(View.VISIBLE);
				findViewById(R.id.btnJiaHaoyou).setVisibility(View.VISIBLE);
			} else {
				//친구일 경우
				if (MyUtil.isValid(m_strUserFriendComment)) {
					((TextView) findViewById(R.id.tvName)).setText(m_strUserFriendComment);
					setBeizhu(m_strUserFriendComment);
				} else {
					((TextView) findViewById(R.id.tvName)).setText(m_strUserName);
				}
				((TextView) findViewById(R.id.tvUserName)).setText(m_strUserName);

				m_strUserSign = jObj.getString("userSign");
				((TextView) findViewById(R.id.tvFriendComment)).setText(m_strUserSign);

				// With security 1 the phone number goes through MyUtil.getEncriptPhone before it
				// is shown; any other value shows it as received.
				int nSecurity = jObj.getIntValue("security");
				String strPhone = jObj.getString("userPhone");
				findViewById(R.id.llMobile).setVisibility(View.VISIBLE);
				TextView view = (TextView) findViewById(R.id.tvMobile);
				if (nSecurity == 1) {
					strPhone = MyUtil.getEncriptPhone(strPhone);
				}
				view.setText(strPhone);

				// Friends always get the chat button; the moments button is added only when
				// meShowTa is not 1.
				if (m_bBurangKanPengyouquan) {
					//상대방이 나를 채팅친구로만 본 경우
					findViewById(R.id.btnFaXiaoXi).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.btnPengYouQuan).setVisibility(View.VISIBLE);
					findViewById(R.id.btnFaXiaoXi).setVisibility(View.VISIBLE);
				}

				//사용자 Image들을 설정한다.
				m_strUserImages = jObj.getString("userImages");
				// userImages is a comma-separated list; at most three thumbnails are shown, since
				// the loop breaks once i passes 2. For example "a,b,c,d" shows a, b and c.
				if (!m_strUserImages.equals("")) {
					final String[] _userImages = m_strUserImages.split(",");
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout liFriendImgList = (LinearLayout) findViewById(R.id.liFriendImgList);
					// The list is cleared first because each onResume fetch runs this method
					// again.
					liFriendImgList.removeAllViews();
					for (int i = 0; i < _userImages.length; i++) {
						if (i > 2)
							break;
						View view1 = inflater.inflate(R.layout.activity_yonghu_zhiliao_imglist_item, null);
						showImageByLoader(UtilsMe.getUserBannerURL(m_lIdx, _userImages[i]),
								(ImageView) view1.findViewById(R.id.ivImage),
								optionsPortrait,
								0);
						liFriendImgList.addView(view1);
					}
				}

				// "0" shows the girl icon and "1" the boy icon; any other value hides the icon.
				String userSex = jObj.getString("userSex");
				//소속성별에 따라서 아이콘을 설정한다.
				if (userSex.equals("0")) {
					((ImageView) findViewById(R.id.ivSex)).setImageResource(R.drawable.data_girl);
				} else if (userSex.equals("1")) {
					((ImageView) findViewById(R.id.ivSex)).setImageResource(R.drawable.data_boy);
				} else {
					findViewById(R.id.ivSex).setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the remark field and its label in step.
	 */
	private void setBeizhu(String strBeizhu) {
		m_strBeizhu = strBeizhu;
		((TextView) findViewById(R.id.tvBeizhu)).setText(strBeizhu);
	}

	/**
	 * An already open one-to-one chat with this user is told to close first, then a new chat
	 * starts from a blank NewsItem with chatType 1 aimed at this user.
	 */
	private void startToChat() {
		closeChatWindow();

		NewsItem newsItem = new NewsItem();

		newsItem.isGroup = 0;
		newsItem.userIdx = myglobal.user.getUserIdx();
		newsItem.targetIdx = m_lIdx;
		newsItem.fileType = 0;
		newsItem.name = m_strUserName;
		newsItem.friendComment = m_strUserFriendComment;
		newsItem.content = "";
		newsItem.extra = "";
		newsItem.msgDate = "";
		newsItem.chatType = 1;

		Intent it = new Intent(mContext, chattingActivity.class);
		it.putExtra("sel_item", newsItem);
		startActivity(it);
	}

	/**
	 * Sends message 502 to the open chat window only when it is a non-group chat whose target is
	 * this user.
	 */
	void closeChatWindow() {
		if (myglobal.chatWindow != null && myglobal.chat_item != null &&
				myglobal.chat_item.isGroup == 0 && myglobal.chat_item.targetIdx == m_lIdx)
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
	}

	/******************onActivityResult 通过启动的返回的Module********************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is called only for RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_BEIZHU) {
				if (data == null)
					return;
				// The new remark is sent as type 31, and the labels update at once, before the
				// server's reply arrives.
				m_strBeizhu = data.getStringExtra("IT_KEY_1");

				CallUtils.setMsgFriendComment
						setMsgFriendComment1 = RetrofitUtils.createApi(this, CallUtils.setMsgFriendComment.class);
				RetrofitUtils.Request(mContext, 31,
						setMsgFriendComment1.getCall(myglobal.user.getUserToken(),
								MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
								"" + (m_lIdx),
								m_strBeizhu),
						handler);
				this.showWaitingView();
				setBeizhu(m_strBeizhu);

				((TextView) findViewById(R.id.tvName)).setText(m_strBeizhu);
			} else if (requestCode == REQ_GENGDUO) {
				// A RESULT_OK from the "more" page closes this profile as well.
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the full-size portrait with call_type 2 and the same URL used for the thumbnail.
	 */
	private void portraitImageView() {
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 2);
		it.putExtra("image_url", UtilsMe.getUserImg(m_lIdx, false));
		startActivity(it);
	}

	@Override
	public void onClick(View arg0) {
	}

	//같은 사용자의 자료 페지 닫기 방송을 받는다.
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		// A close request whose index matches this page's user finishes it; other indexes are
		// ignored.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {

				String action = intent.getAction();
				if ("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close".equals(action)) {

					long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
					if (m_lIdx == lUserCloseIdx) {
						finish();
					}
				}
			}
		}
	};


	//Module Destroy
	@Override
	protected void onDestroy() {
		//广播를 닫아버린다.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        // The receiver is unregistered before super.onDestroy so close broadcasts stop reaching
        // this finished page.
        super.onDestroy();
    }
}
