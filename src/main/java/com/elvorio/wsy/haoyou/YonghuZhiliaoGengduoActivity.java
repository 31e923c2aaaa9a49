/*
 * Shows and edits extra settings for one other user, whose index and JSON profile arrive in the
 * launching intent. Two switches and three buttons send Retrofit requests tagged with type codes
 * 10, 12, 32 and 33. The shared handler reads each reply, and on success it flips the matching
 * flag and redraws the switch, or it clears chat data or closes the screen. The jObjInfo object is
 * kept in step with the confirmed switch states and is handed back to the caller through
 * returnResult. A third switch is stored only on the device through UtilsMe.
 */
package com.elvorio.wsy.haoyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.reportActivity;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class YonghuZhiliaoGengduoActivity extends MyBaseActivity2 {

	private final int REQ_BEIZHU = 1;
	/**
	 * Values written to "IT_KEY_RETURN_RESULT_TYPE": RETURN_RESULT is used on back navigation when
	 * m_bChanged is set, and RETURN_SHANCHU_HAOYOU after a successful type 33 request.
	 */
	public static final int RETURN_RESULT = 1;
	public static final int RETURN_SHANCHU_HAOYOU = 10;

	/**
	 * Target user index from "IT_KEY_IDX", default 0; it is sent with every request and compared
	 * against the index in the close broadcast.
	 */
	private long m_lIdx = 0;
	private boolean m_bFriend = false;
	/**
	 * Raw JSON from "IT_KEY_1"; setDetailInfo parses it into jObjInfo, which the set methods below
	 * then update in place.
	 */
	private String m_strJsonInfo = "";
	private JSONObject jObjInfo = null;
	/**
	 * Mirrors "isShowMe" == 1 and changes only after the server confirms a type 12 request.
	 */
	private boolean m_bBurangKanPengyouquan = false;
	/**
	 * Local-only switch; its state is read from and written through UtilsMe, with no server call.
	 */
	private boolean m_bMiantiMoshi = true;
	/**
	 * Mirrors "isBlack" == 1 and changes only after the server confirms a type 10 request.
	 */
	private boolean m_bPingbi = false;
	private String m_strBeizhu = "";
	private boolean m_bChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonghu_ziliao_gengduo);

		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_strJsonInfo = getIntent().getStringExtra("IT_KEY_1");

		initView();

		setDetailInfo();

		// The receiver is registered one second after creation, so a close broadcast sent before
		// then is not received.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/////注册广播///
				IntentFilter itFilter = new IntentFilter();
				itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close");
				LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
			}
		}, 1000);
	}

	private void initView() {

		TextView tv_title = (TextView) findViewById(R.id.tvTitle);
		tv_title.setText(getString(R.string.label_haoyouziliao));

		RelativeLayout btnback = (RelativeLayout) findViewById(R.id.btnBack);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (m_bChanged) {
					returnResult(RETURN_RESULT);
				} else {
					finish();
				}
			}
		});

		findViewById(R.id.ivKanPenyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CallUtils.setShowMeAction api = RetrofitUtils.createApi(mContext, CallUtils.setShowMeAction.class);
				// Type 12 request. The last argument is the requested new value: "0" when the
				// switch is on, "1" when it is off. The flag itself flips only in the handler.
				RetrofitUtils.Request(mContext, 12, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx + "", m_bBurangKanPengyouquan ? "0" : "1"), handler);
				showWaitingView();
			}
		});

		findViewById(R.id.ivMiantiMoshi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flipped at once, because setMiantiMoshi saves the new state locally without
				// waiting for a server reply.
				m_bMiantiMoshi = !m_bMiantiMoshi;
				setMiantiMoshi();
			}
		});

		findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				CallUtils.setMsgFriendBlack api = RetrofitUtils.createApi(mContext, CallUtils.setMsgFriendBlack.class);
				// Type 10 request, built the same way as type 12: "0" when the "isBlack" flag is
				// on, "1" when it is off.
				RetrofitUtils.Request(mContext, 10, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx + "", m_bPingbi ? "0" : "1"), handler);
				showWaitingView();
			}
		});

		findViewById(R.id.liQingkongliaotian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<>();
				// A single action with id 1000; onActivityResult starts the type 32 request only
				// when request code 421 returns this id.
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);
				startActivityForResult(it, 421);
			}
		});

		findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});

		findViewById(R.id.btnShanchuHaoyou).setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View arg0) {
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
				alert_confirm.setTitle(getString(R.string.label_tishi));
				alert_confirm.setMessage(getString(R.string.msg_niyaoquedingshanchu_haoyouma)).setCancelable(false).setPositiveButton(getString(R.string.label_queding),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								CallUtils.removeMyMsgFriend api = RetrofitUtils.createApi(mContext, CallUtils.removeMyMsgFriend.class);
								// Type 33 request, sent only from the dialog's positive button.
								RetrofitUtils.Request(mContext, 33, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx + ""), handler);
								showWaitingView();
							}
						}).setNegativeButton(getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only dismisses the dialog and sends nothing.
						return;
					}
				});
				AlertDialog alert = alert_confirm.create();
				alert.show();
			}
		});

		// Brought to front so the overlay covers the rest of the layout, then hidden until
		// showWaitingView is called.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (m_bChanged) {
			returnResult(RETURN_RESULT);
		} else {
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Returns the current jObjInfo as a JSON string, so the caller sees the "isShowMe" and
	 * "isBlack" values as last confirmed by the server.
	 */
	private void returnResult(int nType) {
		Intent it = new Intent();
		it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nType);
		it.putExtra("IT_KEY_1", jObjInfo.toJSONString());
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	private void setDetailInfo() {
		try {
			// Any exception thrown while parsing or reading fields is caught below, so the views
			// set before the failure keep their values and the rest stay at their defaults.
			jObjInfo = (JSONObject) JSONObject.parse(m_strJsonInfo);
			m_bFriend = jObjInfo.getIntValue("isMsgFriend") == 1 ? true : false;
			m_bPingbi = jObjInfo.getIntValue("isBlack") == 1 ? true : false;

			setPingbi();

			((TextView) findViewById(R.id.tvShengri)).setText("" + Utils.getDateYYYYMMDDFromLong(jObjInfo.getLongValue("userBirthday")));
			((TextView) findViewById(R.id.tvlaimu)).setText(jObjInfo.getString("comefrom"));
			((TextView) findViewById(R.id.tvXingzuo)).setText(jObjInfo.getString("constellationName"));
			((TextView) findViewById(R.id.tvHangye)).setText(jObjInfo.getString("industryName"));
			((TextView) findViewById(R.id.tvFriendPronounce)).setText(jObjInfo.getString("sendSay"));
			((TextView) findViewById(R.id.tvMarryState)).setText(UtilsMe.getMarryState(mContext, jObjInfo.getIntValue("marryState")));

			m_bBurangKanPengyouquan = jObjInfo.getIntValue("isShowMe") == 1 ? true : false;
			setBurangkanPengyouquan();

			// Reads the saved local state for this user index, then redraws the switch.
			m_bMiantiMoshi = UtilsMe.isSetMiantiFalseByUserIdx(mContext, m_lIdx);
			setMiantiMoshi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the flag back into jObjInfo as 1 or 0, so the returned JSON matches the switch icon.
	 */
	private void setBurangkanPengyouquan() {
		if (m_bBurangKanPengyouquan) {
			((ImageView) findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_on);
			jObjInfo.put("isShowMe", 1);
		} else {
			((ImageView) findViewById(R.id.ivKanPenyouquan)).setImageResource(R.drawable.icon_switch_off);
			jObjInfo.put("isShowMe", 0);
		}
	}

	/**
	 * Same pattern as above, applied to the "isBlack" key.
	 */
	private void setPingbi() {
		if (m_bPingbi) {
			((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);
			jObjInfo.put("isBlack", 1);
		} else {
			((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
			jObjInfo.put("isBlack", 0);
		}
	}

	/**
	 * The stored value is the inverse of the flag: when the switch is on, UtilsMe saves false for
	 * this user; when it is off, it saves true.
	 */
	private void setMiantiMoshi() {
		if (m_bMiantiMoshi) {
			((ImageView) findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_on);
			UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, false);
		} else {
			((ImageView) findViewById(R.id.ivMiantiMoshi)).setImageResource(R.drawable.icon_switch_off);
			UtilsMe.setMiantimoshiYonghu(mContext, m_lIdx, true);
		}
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * Runs on the main thread for every reply; it hides the waiting overlay before deciding
	 * whether the reply succeeded.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mContext == null)
				return;

			hideWaitingView();

			// Reads the "type", "state" and "content" bundle entries that RetrofitUtils.Request
			// puts in the message.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;

			// State 1 is kept as a network error. For example, state 0 with content {"result":"1"}
			// parses to an object and stays 0, while content "abc" throws and stays 2.
			if (state == 1) {

			} else {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					state = jsContentObj != null ? 0 : 2;
				} catch (Exception e) {

				}
			}

			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {

				String result = "";
				String message = "";
				// Dispatches on the type code given to the request; an unknown code does nothing
				// except hide the overlay.
				switch (type) {

					case 32:
						try {
							result = jsContentObj.getString("result");
							// A reply succeeds only when "result" is the string "1"; otherwise the
							// server's "msg" text is shown.
							if (result != null && result.equals("1")) {
								shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
								// Same steps as clearChatLog: delete the stored messages, update
								// the news item, then send a broadcast so message counts are
								// redrawn.
								DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
								DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);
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

					case 33:
						try {
							result = jsContentObj.getString("result");
							if (result != null && result.equals("1")) {

								shortToast(mContext, getResources().getString(R.string.msg_shanchu_chenggong));
								// The local chat data is cleared and the open chat is closed
								// before the list refresh broadcast, and returnResult runs last
								// because it finishes this screen.
								clearChatLog();
								closeChatWindow();

								LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.haoyou_liebiao_refresh"));

								returnResult(RETURN_SHANCHU_HAOYOU);
							} else {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;

					case 10:
						try {
							result = jsContentObj.getString("result");
							if (result != null && result.equals("1")) {
								// The flag is flipped only after the server confirms, so a failed
								// request leaves the switch as it was.
								m_bPingbi = !m_bPingbi;
								setPingbi();
							} else {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;

					case 12:
						try {
							result = jsContentObj.getString("result");
							if (result != null && result.equals("1")) {
								m_bBurangKanPengyouquan = !m_bBurangKanPengyouquan;
								setBurangkanPengyouquan();
							} else {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Other request codes, or results other than RESULT_OK, start no request.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 421) {
				if (data.getIntExtra("selected", 0) == 1000) {
					CallUtils.setFriendChatNoAll api = RetrofitUtils.createApi(this, CallUtils.setFriendChatNoAll.class);
					// Type 32 request with "1" as the last argument; the handler clears the local
					// messages on success.
					RetrofitUtils.Request(mContext, 32, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx + "", "1"), handler);
					showWaitingView();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void clearChatLog() {
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, 1);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, 1, true);

		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
	}

	void closeChatWindow() {
		// Acts only when a chat window is open for a one-to-one chat (isGroup == 0) whose target
		// is this user; it then posts message 502 to that window's handler.
		if (myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 0 && myglobal.chat_item.targetIdx == m_lIdx) {
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			// Several of these screens can be open at once, so only the one whose m_lIdx matches
			// the broadcast's "IT_KEY_IDX" closes.
			if ("com.elvorio.wsy.broadcast.yonghu_haoyou_page_close".equals(action)) {
				long lUserCloseIdx = intent.getLongExtra("IT_KEY_IDX", 0);
				if (m_lIdx == lUserCloseIdx) {
					finish();
				}
			}
		}
	};


	@Override
	protected void onDestroy() {
		// Removes the receiver added by the delayed post in onCreate.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
