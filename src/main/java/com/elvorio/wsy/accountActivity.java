/*
 * Lists the accounts saved in the local database and lets the user switch the active account, add
 * an account, log out, or open the editing screen. initData rebuilds the rows on every resume.
 * Tapping a row other than the current user starts a server login for that account as request type
 * 18. The handler then copies the returned profile into myglobal.user, saves it, refreshes
 * dependent screens through reloadAppData and logs out the token that was active before the
 * switch. Without a connection, a stored password leads to a local switch through gotoDBLogin, and
 * an empty one leads to a logout; sel_userItem and oldToken carry the choice and the earlier token
 * from the click to the handler.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.items.UserItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class accountActivity extends MyBaseActivity {
	LinearLayout llAccount;
	ArrayList<UserItem> arrUsers;

	/**
	 * Account chosen by the last row tap; the handler reads it when the type-18 reply arrives, and
	 * gotoDBLogin uses it offline.
	 */
	UserItem sel_userItem = null;
	/**
	 * Token of the account that was active before the switch, captured just before the login
	 * request so that session can be logged out once the new login succeeds.
	 */
	String oldToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		initView();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Data loads on every resume rather than once in onCreate, so deletions made in
        // accountEditActivity and accounts added elsewhere appear when the user comes back.
        initData();
    }
	
	void initView() {
		findViewById(R.id.loOption).setOnClickListener(this);
		// The title bar's option area shows a text label instead of the right icon; tapping it
		// opens accountEditActivity.
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_edit));
		
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		// Brought to the front so the progress overlay covers the list while a request runs.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("帐号管理");
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		llAccount = (LinearLayout)findViewById(R.id.llAccount);
		
		findViewById(R.id.llAddAccount).setOnClickListener(this);
		findViewById(R.id.llLogout).setOnClickListener(this);
	}
	
	void initData() {
		//获取保存的帐号
		arrUsers = DBUtil.readUserList(mContext);
		
		if (arrUsers != null && arrUsers.size() > 0)
		{
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Clearing first stops repeated resumes from stacking duplicate rows.
			llAccount.removeAllViews();
			
			for (int i = 0; i < arrUsers.size(); i++) {
				final UserItem item = arrUsers.get(i);
				
				LinearLayout subview = (LinearLayout)vi.inflate(R.layout.account_item, null);
				
				RoundedImageView ivItemIcon = (RoundedImageView)subview.findViewById(R.id.ivItemIcon);
				TextView tvItemName = (TextView)subview.findViewById(R.id.tvItemName);
				TextView tvItemPhone = (TextView)subview.findViewById(R.id.tvItemphone);
				ImageView ivItemCheck = (ImageView)subview.findViewById(R.id.ivItemCheck);

				String url = UtilsMe.getUserImg(item.getUserIdx(), false);
				showImageByLoader(url, ivItemIcon, optionsPortrait, 0);
				
				tvItemName.setText(item.getUserName());
				tvItemPhone.setText(item.getUserPhone());
				
				// Only the row whose user index matches the active user shows the check mark.
				if (item.getUserIdx() == myglobal.user.getUserIdx()) {
					ivItemCheck.setVisibility(View.VISIBLE);
				} else {
					ivItemCheck.setVisibility(View.GONE);
				}
				// The row carries its account as the tag, so the click listener reads it back from
				// the clicked view.
				subview.setTag(item);
				
				subview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserItem item = (UserItem)v.getTag();
						if (item == null)
							return;
						
						// Tapping the account that is already active does nothing.
						if (item.getUserIdx() == myglobal.user.getUserIdx())
							return;
						
						sel_userItem = item;

						// Online path: remember the current token, then request a login with the
						// entry's stored phone and password and the push client id from secure
						// preferences; the reply reaches handler as type 18.
						if (MyUtil.canConnect(mContext, false)) {
							oldToken = myglobal.user.getUserToken();

							CallUtils.loginUser api = RetrofitUtils.createApi(mContext, CallUtils.loginUser.class);
							RetrofitUtils.Request(mContext,
									18, api.getCall(
											sel_userItem.getUserPhone(),
											sel_userItem.getUserPassword(),
											MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
											"41"
									), handler);

							showWaitingView();
						}
						else {
							// Offline with no stored password, the phone is recorded and the user
							// is logged out to sign in again; with a password, the switch happens
							// locally from the database copy.
							if (MyUtil.isEmpty(sel_userItem.getUserPassword())) {
								myglobal.user.setUserPhone(sel_userItem.getUserPhone());
								myglobal.user.setUserPassword(sel_userItem.getUserPassword());
								MyUtil.saveUserPhoneInfo(mContext);

								MyUtil.clearUserPassword(mContext);
								MyUtil.processLogout(mContext);
							}
							else
								gotoDBLogin();
						}
					}
				});
				
				llAccount.addView(subview);
			}
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;
			
			hideWaitingView();
			
			// The bundle carries the request type, a state and the raw response text.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			JSONObject jsContentObj = null;
			// State 1 means a network failure; any other state is worked out again by parsing the
			// content, giving 0 for a JSON object and leaving 2 when parsing throws. For example,
			// state 0 with content abc throws, stays at 2 and shows the content error.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
				}
			}

			if (state == 1)
			{
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			}
			else if (state == 2)
			{
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			
			switch(type) {
				case 18: {
					try {
						String result = jsContentObj.getString("result");
						
						// A result of "1" means the login succeeded; otherwise the server's msg
						// text is shown.
						if (result != null && result.equals("1")) {
							if (sel_userItem != null) {
								// Profile fields come from userInfo, but phone and password are
								// taken from the chosen local entry before saving, so the saved
								// credentials are the ones just used.
								myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
								
								myglobal.user.setUserPhone(sel_userItem.getUserPhone());
								myglobal.user.setUserPassword(sel_userItem.getUserPassword());
								
								// The pending count is recomputed for the new user's index.
								myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(accountActivity.this, myglobal.user.getUserIdx());
								
								MyUtil.saveUserInfo(mContext);
								
								DBUtil.updateUser(mContext, myglobal.user, true);
								
								reloadAppData();

								Intent updateWeb = new Intent("com.elvorio.wsy.broadcast.web_changeuser");
								mContext.sendBroadcast(updateWeb);

								Toast.makeText(mContext, "登录成功。", Toast.LENGTH_SHORT).show();

								// log out the previous account's session; its reply is not handled here
								if (MyUtil.isValid(oldToken)) {
									CallUtils.logoutUser api = RetrofitUtils.createApi(mContext, CallUtils.logoutUser.class);
									RetrofitUtils.Request(mContext,
											22, api.getCall(
													oldToken, MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")
									), handler);
								}
							}
						}
						else {
							String message = jsContentObj.getString("msg");
							
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						
						e.printStackTrace();
					}
					break;
				}
				case 21: {
					// Any parsed reply to the Logout row's request clears the password and logs
					// out; the result field is not inspected.
					MyUtil.clearUserPassword(mContext);
					MyUtil.processLogout(mContext);
					break;
				}
			}
		}	
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llAddAccount:
			Intent it = new Intent(mContext, PasswordLoginActivity.class);
			it.putExtra("call_type", 1);
			startActivity(it);
			break;
		case R.id.llLogout:
			// Offline logout skips the server and clears the local session at once.
			if (MyUtil.canConnect(mContext, false)) {
				CallUtils.logoutUser api = RetrofitUtils.createApi(mContext, CallUtils.logoutUser.class);
		        RetrofitUtils.Request(mContext,
		        		21, api.getCall(
		        				myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")
		        ), handler);

				showWaitingView();
			}
			else {
				MyUtil.clearUserPassword(mContext);
				MyUtil.processLogout(mContext);
			}
			break;
		case R.id.loOption:
			Intent intent = new Intent(this, accountEditActivity.class);
			startActivity(intent);

			break;
		default:
			break;
		}
	}

	void gotoDBLogin() {
		// Makes the chosen entry the active user directly, without the server, then saves it and
		// refreshes; nothing happens when no entry has been chosen.
		if (sel_userItem != null) {
			myglobal.user = sel_userItem;
			
			MyUtil.saveUserInfo(mContext);
			
			reloadAppData();
		}
	}
	
	void reloadAppData() {
		// Rebuilding the list moves the check mark. The broadcasts then make message counts and
		// contacts reload, and an open chat window is sent message 502 through its handler.
		initData();

		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
		Intent it1 = new Intent("com.elvorio.wsy.action.ReloadContacts");
		mContext.sendBroadcast(it1);
		if (myglobal.chatWindow != null) {
			MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
		}
	}
}
