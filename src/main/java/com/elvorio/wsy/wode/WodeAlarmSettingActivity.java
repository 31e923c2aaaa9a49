/*
 * Settings screen for privacy and notification switches plus links to friend-related sub-screens.
 * The phone-hiding, visibility and do-not-disturb switches each send a server request tagged with
 * a type code (3, 4 or 5) and show the waiting view. The shared handler reads type, state and
 * content from the message bundle and, when the JSON result is 1, flips the stored value and
 * redraws the switch. Sound and vibration switches are only local preferences and flip at once.
 * initData redraws every switch from the user object and preferences, both at start and after a
 * confirmed change.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class WodeAlarmSettingActivity extends MyBaseActivity2 {

	ImageView ivHideMobile;
	ImageView ivCanSee;
	ImageView ivMsgSound;
	ImageView ivMsgShake;
	ImageView ivMsgNotDisturb;

	/**
	 * Initial values only; initData overwrites all three from preferences before any click can
	 * read them.
	 */
	boolean voiceMode = true;
	boolean vibrateMode = true;
	boolean notDisturbMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_alarm_setting);

		initView();
		// initView must run first, because initData sets images on the ImageView fields that
		// initView assigns.
		initData();
	}

	/**
	 * 初始化界面元素
	 */
	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_yinsihetongzhi);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		// 隐藏手机号
		findViewById(R.id.ivHideMobile).setOnClickListener(this);
		// 用户可见
		findViewById(R.id.ivCanSee).setOnClickListener(this);
		// 消息声音
		findViewById(R.id.ivMsgSound).setOnClickListener(this);
		// 消息震动
		findViewById(R.id.ivMsgShake).setOnClickListener(this);
		// 加好友设置
		findViewById(R.id.llAddFriendSetting).setOnClickListener(this);
		// 黑名单
		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llGroup).setOnClickListener(this);
		findViewById(R.id.llFriendGroup).setOnClickListener(this);
		// 消息免打扰
		findViewById(R.id.ivMsgNotDisturb).setOnClickListener(this);
		ivHideMobile = (ImageView) findViewById(R.id.ivHideMobile);
		ivCanSee = (ImageView) findViewById(R.id.ivCanSee);
		ivMsgSound = (ImageView) findViewById(R.id.ivMsgSound);
		ivMsgShake = (ImageView) findViewById(R.id.ivMsgShake);
		ivMsgNotDisturb = (ImageView) findViewById(R.id.ivMsgNotDisturb);

		// The waiting overlay starts hidden; bringToFront keeps it above the other views once
		// showWaitingView displays it.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * Server-backed switches treat the value 1 as on and any other value as off; the local ones
	 * come straight from boolean preferences.
	 */
	void initData() {
		// 隐藏手机号
		if (myglobal.user.getSecurity() == 1) {
			ivHideMobile.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivHideMobile.setImageResource(R.drawable.icon_switch_off);
		}
		// 用户可见
		if (myglobal.user.getShowAction() == 1) {
			ivCanSee.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivCanSee.setImageResource(R.drawable.icon_switch_off);
		}

		// 消息声音
		voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if (voiceMode) {
			ivMsgSound.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivMsgSound.setImageResource(R.drawable.icon_switch_off);
		}

		// 消息震动
		vibrateMode = MyUtil.getBooleanPreferences(mContext, "vibrateMode");
		if (vibrateMode) {
			ivMsgShake.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivMsgShake.setImageResource(R.drawable.icon_switch_off);
		}

		// 消息免打扰
		notDisturbMode = MyUtil.getBooleanPreferences(mContext, "notDisturbMode");
		if (notDisturbMode) {
			ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_on);
		} else {
			ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_off);
		}

	}

	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.ivCanSee:
				// 1 - value toggles between 0 and 1 (showAction 1 gives 0), so it relies on the
				// value being 0 or 1; the user object is not changed until the handler confirms.
				int to_showAction = 1 - myglobal.user.getShowAction();
				CallUtils.updateUserInfo updateUserInfo = RetrofitUtils.createApi(mContext,
						CallUtils.updateUserInfo.class);
				// Type 4 routes the reply to the visibility branch of the handler.
				RetrofitUtils.Request(mContext, 4, updateUserInfo.getCall(myglobal.user.getUserToken(),
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), 7, to_showAction), handler);
				showWaitingView();
				break;
			case R.id.ivHideMobile:
				int to_security = 1 - myglobal.user.getSecurity();
				CallUtils.setPhoneHidden setPhoneHidden = RetrofitUtils.createApi(mContext, CallUtils.setPhoneHidden.class);
				// Type 3 routes the reply to the phone-hiding branch.
				RetrofitUtils.Request(mContext, 3, setPhoneHidden.getCall(myglobal.user.getUserToken(),
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), to_security), handler);
				showWaitingView();
				break;
			case R.id.ivMsgNotDisturb:
				// The local flag is not flipped here; case 5 of the handler flips it only after
				// the server reports success.
				boolean to_notDisturb = !notDisturbMode;
				CallUtils.updateIsRemindMaterialmessage updateIsRemindMaterialmessage = RetrofitUtils.createApi(
						mContext, CallUtils.updateIsRemindMaterialmessage.class);
				// 免打扰关闭时提醒
				RetrofitUtils.Request(mContext, 5,
						updateIsRemindMaterialmessage.getCall(myglobal.user.getUserToken(),
								MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), myglobal.user.getUserIdx() + "", "41",
								!to_notDisturb ? "1" : "0"), handler);
				showWaitingView();
				break;
			case R.id.ivMsgShake:
				// Vibration and sound have no server call, so the preference and icon change
				// immediately without the waiting view.
				vibrateMode = !vibrateMode;
				MyUtil.putBooleanPreferences(mContext, "vibrateMode", vibrateMode);
				if (vibrateMode) {
					ivMsgShake.setImageResource(R.drawable.icon_switch_on);
				} else {
					ivMsgShake.setImageResource(R.drawable.icon_switch_off);
				}
				break;
			case R.id.ivMsgSound:
				voiceMode = !voiceMode;
				MyUtil.putBooleanPreferences(mContext, "voiceMode", voiceMode);
				if (voiceMode) {
					ivMsgSound.setImageResource(R.drawable.icon_switch_on);
				} else {
					ivMsgSound.setImageResource(R.drawable.icon_switch_off);
				}

				break;
			case R.id.llAddFriendSetting:
				it = new Intent(this, WodeAddFriendSettingActivity.class);
				startActivity(it);
				break;
			case R.id.llFriend:
				it = new Intent(this, WodeBlackFriendActivity.class);
				// The extra value 0, 1 or 2 distinguishes the three rows that open the same
				// activity.
				it.putExtra("IT_KEY_FROME_TYPE", 0);
				startActivity(it);
				break;
			case R.id.llGroup:
				it = new Intent(this, WodeBlackFriendActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", 1);
				startActivity(it);
				break;
			case R.id.llFriendGroup:
				it = new Intent(this, WodeBlackFriendActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", 2);
				startActivity(it);
				break;
			default:
				break;
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// When mContext is null, nothing is handled, not even hiding the waiting view.
			if (mContext != null) {
				hideWaitingView();
				int type = msg.getData().getInt("type");
				int state = msg.getData().getInt("state");
				String response = msg.getData().getString("content");

				JSONObject jsContentObj = null;
				// Only state 1 skips parsing; any other state starts as 2 and becomes 0 once the
				// content parses as JSON, while a parse failure leaves it at 2.
				if (state != 1) {
					// content非json，错误
					state = 2;
					try {
						jsContentObj = new JSONObject(response);
						if (jsContentObj != null) {
							// 正常
							state = 0;
						} else {
							// content非json，错误
							state = 2;
						}
					} catch (Exception e) {
					}
				}

				// State 1 shows the network error, 2 the content error, and 0 dispatches on the
				// request type.
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else {
					try {
						int result = 0;
						switch (type) {
							case 3: // 安全设置
								result = jsContentObj.getInt("result");
								// result=1成功
								if (result == 1) {
									// Recomputes the same toggle as onClick, so it relies on
									// getSecurity being unchanged since the request. Memory and
									// the database are both updated before initData redraws.
									int to_security = 1 - myglobal.user.getSecurity();
									myglobal.user.setSecurity(to_security);
									DBUtil.updateUserSecurity(myglobal, myglobal.user.getUserIdx(), to_security);
									initData();
								} else {
									Toast.makeText(mContext, jsContentObj.getString("msg"), Toast.LENGTH_SHORT).show();
								}
								break;
							case 4: // 设置是否可查
								result = jsContentObj.getInt("result");
								// result=1成功
								if (result == 1) {
									// Same pattern as case 3: flip in memory, persist, then redraw
									// through initData.
									int to_showAction = 1 - myglobal.user.getShowAction();
									myglobal.user.setShowAction(to_showAction);
									DBUtil.updateUserShowAction(myglobal, myglobal.user.getUserIdx(), to_showAction);
									initData();
								} else {
									Toast.makeText(mContext, jsContentObj.getString("msg"), Toast.LENGTH_SHORT).show();
								}
								break;
							case 5:
								result = jsContentObj.getInt("result");
								// result=1成功
								if (result == 1) {
									// Flipping relative to the current flag matches the
									// to_notDisturb value sent in onClick, provided no other
									// change happened in between.
									notDisturbMode = !notDisturbMode;
									MyUtil.putBooleanPreferences(mContext, "notDisturbMode", notDisturbMode);
									if (notDisturbMode) {
										ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_on);
									} else {
										ivMsgNotDisturb.setImageResource(R.drawable.icon_switch_off);
									}
									// 通知素材也刷新
									Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh");
									mContext.sendBroadcast(it);
								} else {
									Toast.makeText(mContext, jsContentObj.getString("msg"), Toast.LENGTH_SHORT).show();
								}
								break;
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		};
	};
}
