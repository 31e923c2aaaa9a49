/*
 * Switches the user's add-friend setting between two choices stored in
 * myglobal.user.getAddFriend(): 1 marks the ivAnyCan option, any other value marks ivAllCan.
 * Tapping the unselected row sends 1 minus the current value as request type 6. On success handler
 * flips the stored value the same way, writes it to the local database through DBUtil and redraws
 * with initData. The handler recomputes the value instead of reading back what was sent, so it
 * relies on the setting not changing between request and reply.
 */
package com.elvorio.wsy.wode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * 加好友设置
 */
public class WodeAddFriendSettingActivity extends MyBaseActivity2  {
	ImageView ivAllCan;
	ImageView ivAnyCan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_add_friend_setting);
    
		initView();
		initData();
	}

	
	void initView() {
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.label_jiaohaoyou_shezhi);	
		((RelativeLayout) findViewById(R.id.btnBack))
				.setOnClickListener(this);
		
		findViewById(R.id.llAllCan).setOnClickListener(this);
		findViewById(R.id.llAnyCan).setOnClickListener(this);
		
		ivAllCan = (ImageView) findViewById(R.id.ivAllCan);
		ivAnyCan = (ImageView) findViewById(R.id.ivAnyCan);		
		
		// 初始化等待
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	
	void initData() {
		// 1 checks the ivAnyCan row; every other value checks ivAllCan.
		if(myglobal.user.getAddFriend() == 1){
			ivAllCan.setVisibility(View.GONE);
			ivAnyCan.setVisibility(View.VISIBLE);
		}else{
			ivAllCan.setVisibility(View.VISIBLE);
			ivAnyCan.setVisibility(View.GONE);			
		}
		
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llAllCan:
			// A value of 0 means this row is already checked, so nothing is sent.
			if(myglobal.user.getAddFriend() == 0)
				return;
			
			// Flips the value, for example 1 becomes "0" when sent as a string.
			int to_addFriend = 1 - myglobal.user.getAddFriend();
			CallUtils.updateUserInfoOne updateUserInfoOne = RetrofitUtils
					.createApi(this, CallUtils.updateUserInfoOne.class);
			RetrofitUtils.Request(mContext,
					6, updateUserInfoOne.getCall(myglobal.user.getUserToken(),
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "8", to_addFriend + ""), handler);

			showWaitingView();
			break;
		case R.id.llAnyCan:
			// Mirror of the llAllCan case: a value of 1 means this row is already checked.
			if(myglobal.user.getAddFriend() == 1)
				return;
			
			to_addFriend = 1 - myglobal.user.getAddFriend();
			updateUserInfoOne = RetrofitUtils
					.createApi(this, CallUtils.updateUserInfoOne.class);
			RetrofitUtils.Request(mContext,
					6, updateUserInfoOne.getCall(myglobal.user.getUserToken(),
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "8", to_addFriend + ""), handler);

			showWaitingView();
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the reply to request type 6 and applies it only when the result is "1".
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) {
				return;
			}
			hideWaitingView();

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			// state: 0 正常, 1 网络错误, 2 内容错误
			if (state != 1) {
				// Assumes a content error until the body parses; a network error state of 1 is
				// left unchanged.
				state = 2;
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
				}
			}
			if (state == 1) {
				// 网络错误
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();

				return;
			} else if (state == 2) {
				// 内容错误
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			switch (type) {
			case 6:
				try {
					String result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						// Recomputes the flip from the current value, for example 0 gives 1,
						// matching what onClick sent.
						int to_addFriend = 1 - myglobal.user.getAddFriend();
						myglobal.user.setAddFriend(to_addFriend);
						// Keeps the local user record in line with the server, keyed by the user's
						// index.
						DBUtil.updateUserJiahaoyou(myglobal, myglobal.user.getUserIdx(),
								to_addFriend);
						
						// Redraws the checkmarks from the new value.
						initData();
						
					} else {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A missing "result" or "msg" key ends here with a content-error toast, and
					// the setting stays unchanged.
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				break;

			}

		}
	};

}
