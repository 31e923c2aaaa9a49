/*
 * Settings screen for one group chat, offering to clear its history, report it, and either
 * dissolve the group (when the current user is its maker) or leave it. Each server action is sent
 * through RetrofitUtils with a request code (60 clear, 63 dissolve, 64 leave) and the shared
 * handler, which parses the reply and branches on that code. On success it updates local message
 * records, broadcasts redraw intents and closes an open chat window for this group. Dissolve and
 * leave then finish the screen with a result code for the caller. The group type, index and maker
 * index read in onCreate are used by every click path.
 */
package com.elvorio.wsy.qun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ActionSheetActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.items.ActionItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.reportActivity;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class QunZhiliaoGengduoActivity extends MyBaseActivity2 {	
	/**
	 * Values placed under IT_KEY_RETURN_RESULT_TYPE by returnResult: 1 after dissolving, 2 after
	 * leaving.
	 */
	public static final int RETURN_QUN_JIESAN = 1;
	public static final int RETURN_QUN_TUICHU = 2;
	/**
	 * Group type from IT_KEY_FROME_TYPE, -1 when absent; used as the chat type in DBUtil calls and
	 * sent to the server as a string.
	 */
	private int m_nGroupType;
	private long m_lIdx = 0;
	/**
	 * Maker's user index, compared with the current user's index to choose between dissolve and
	 * leave.
	 */
	private long m_lMakerIdx = 0;
	
	public Handler handler = new Handler() {			
		@Override
		public void handleMessage(final Message msg) {
			if(mContext==null) return;
			hideWaitingView();
			// The request code, transport state and raw body are read from the message bundle.
			int type = msg.getData().getInt("type");			
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			JSONObject jsContentObj = null;
			// State 1 is kept as a network failure; any other state becomes 0 if the body parses
			// to a JSON object, or 2 if parsing yields null or throws.
			if(state==1) {
				state = 1;
			} else {
				try {
					jsContentObj = JSON.parseObject(response);
					if(jsContentObj!=null) state = 0;
					else state = 2;					
				}catch(Exception e) {
					jsContentObj = null;
					state = 2;
				}
			}
			
			// Past this check jsContentObj is non-null, so the cases below can read it directly.
			if(state==1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show(); 
				return;
			} else if(state==2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
						
			try {
				String result = "";
				switch(type) {
					// Clear-history reply: on result "1" the local messages and news item for this
					// group are cleared, then the message count and open chat views are told to
					// redraw; otherwise the server's msg is shown.
					case 60:				
						{
							result = jsContentObj.getString("result");
							if(result!=null && result.equals("1")) {
								shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));								
								DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
								DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
								
								Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
            					mContext.sendBroadcast(it);
            					
            					// The NewsItem identifies this group by isGroup 1, its index and
            					// its chat type, so receivers can match the conversation.
            					NewsItem item = new NewsItem();
            					item.isGroup = 1;
            					item.targetIdx = m_lIdx;
            					item.chatType = m_nGroupType;
            					it = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
            					it.putExtra("newsItem", item);
            					mContext.sendBroadcast(it);
							} else {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
						break;
					// Dissolve reply: local log is cleared and the chat window closed before
					// returnResult, because returnResult finishes the activity.
					case 63:
						{
							result = jsContentObj.getString("result");
							if(result!=null && result.equals("1")) {
								shortToast(mContext, getString(R.string.msg_jiesanqun_chenggong));
								clearChatLog();								
								closeGroup();
								returnResult(RETURN_QUN_JIESAN);
							} else {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();	
							}
						}
						break;
					// Leave reply follows the same order as dissolve but returns
					// RETURN_QUN_TUICHU.
					case 64:
						{
							result = jsContentObj.getString("result");
							if(result!=null && result.equals("1")) {
								shortToast(mContext, getString(R.string.msg_tuichuqun_chenggong));															
								clearChatLog();
								closeGroup();
								returnResult(RETURN_QUN_TUICHU);
							} else {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();	
							}
						}
						break;
				}
			} catch (JSONException e) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao_gengduo);

		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_lMakerIdx = getIntent().getLongExtra("IT_KEY_1", 0);
		initView();
	}
	private void initView() {
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_gengduo_shezhi));
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((View)findViewById(R.id.liQingkong)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				// Action id 1000 is what onActivityResult checks for request 421 to start the
				// clear request.
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);
				startActivityForResult(it, 421);
			}
		});
		
		((View)findViewById(R.id.liTousu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		// Button label matches the action qunProc will take, using the same maker comparison.
		if(m_lMakerIdx==myglobal.user.getUserIdx()) {
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_jiesanqun));
		} else {
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_tuichuqun));
		}
		((View)findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qunProc();		
			}
		});
		
		// The waiting overlay starts hidden; request methods show it and the handler hides it on
		// every reply.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
	}
	
	/**
	 * Both branches ask for confirmation first; only the positive button sends a request.
	 */
	private void qunProc() {
		if(m_lMakerIdx == myglobal.user.getUserIdx()) {
			MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_niyaoqueding_jiesan_gaiqun_ma), getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dissolveGroup();
				}
			}, null); 
		} else {
			MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_niyaoqueding_tuichu_gaiqun_ma), getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					outGroup();
				}
			}, null); 
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the action sheet is handled, and data is read without a null check.
		if(resultCode==RESULT_OK) {
			switch(requestCode) {
				case 421:
					{
						int selected = data.getIntExtra("selected", 0);
						if(selected==1000) {
							setGroupChatNoAll();
						}
					}
					break;
			}
		}	
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Same local clearing as the clear-history reply, but broadcasts a group list refresh instead
	 * of a chat redraw.
	 */
	void clearChatLog() {
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
		
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
        
        Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
		
		it = new Intent("com.elvorio.wsy.action.GroupListRefresh");
		mContext.sendBroadcast(it);
	}
	
	/**
	 * Message 502 goes to the chat window's handler only when it currently shows this same group.
	 */
	void closeGroup() {
		if(myglobal.chatWindow != null && myglobal.chat_item != null) {
			if(myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == m_lIdx) {
				MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
			}
		}
	}
	
	/**
	 * Hands the result type back to the caller with RESULT_OK and closes this screen.
	 */
	private void returnResult(int nReturnType) {
		Intent it = new Intent();
		it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nReturnType);
		setResult(RESULT_OK, it);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void setGroupChatNoAll() {
		CallUtils.setGroupChatNoAll raw = RetrofitUtils.createApi(mContext, CallUtils.setGroupChatNoAll.class);
    	// Sends the user token, the stored wsy_getui_cid value, then group type and index as
    	// strings; dissolve and leave pass index before type.
    	RetrofitUtils.Request(mContext, 60, raw.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_nGroupType+"", m_lIdx+""), handler);
    	// The overlay is shown after the request is queued; the handler's hideWaitingView removes
    	// it.
    	showWaitingView();
    }
	
	private void dissolveGroup() {
		CallUtils.dissolveGroup raw = RetrofitUtils.createApi(mContext, CallUtils.dissolveGroup.class);
    	RetrofitUtils.Request(mContext, 63, raw.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx+"", m_nGroupType+""), handler);
    	showWaitingView();
	}
	
	private void outGroup() {
		CallUtils.outGroup raw = RetrofitUtils.createApi(mContext, CallUtils.outGroup.class);
    	RetrofitUtils.Request(mContext, 64, raw.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lIdx+"", m_nGroupType+""), handler);
    	showWaitingView();
	}
}
