/*
 * Shows one of three server-side block lists, chosen by an intent extra, lets the user filter it
 * by name and send a removal request for an entry through a swipe menu. onCreate sends the list
 * request for the chosen kind with code 7, 8 or 9. A swipe action sends the matching update with
 * code 10, 11 or 12. The shared handler tells the replies apart by the "type" value, matched
 * against these codes. arrAllList keeps every loaded entry and arrList holds the subset the
 * adapter shows; both lists share the same friendInfo objects.
 */
package com.elvorio.wsy.wode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.CustEditTextWithDelete;

public class WodeBlackFriendActivity extends MyBaseActivity2 {

	/**
	 * Values for the "IT_KEY_FROME_TYPE" extra; each one picks both the list request in onCreate
	 * and the update request sent from the swipe menu.
	 */
	public static final int FROM_TYPE_HAOYOU	 	= 0;
	public static final int FROM_TYPE_TUANDUI 		= 1;
	public static final int FROM_TYPE_PENGYOUQUAN	= 2;

	private PullToRefreshSwipeMenuListView lvList;
	private CustEditTextWithDelete etKeyword; 
	private RelativeLayout reSearchFrame;
	private RelativeLayout reSearchCapsule;
	private ListAdapter listAdapter;

	public class friendInfo {
		public long userIdx	 	= 0;
		public String userName 	= "";

		/**
		 * If a key is missing, the JSONException is printed and any field not yet read keeps its
		 * default (0 or ""), so a bad element still becomes a row.
		 */
		friendInfo(JSONObject obj) {
			try {
				userIdx		= obj.getLong("userIdx");
				userName	= obj.getString("userName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * arrList is what the adapter displays (the filtered view); arrAllList is the full server list
	 * that filtering starts from.
	 */
	private ArrayList<friendInfo> arrList = new ArrayList<friendInfo>();
	private ArrayList<friendInfo> arrAllList = new ArrayList<friendInfo>();

	private Handler mHandler = new Handler();
	private int 	m_nFromeType 	= 0;
	/**
	 * Row index in arrList at swipe time, read back by the handler when the update reply arrives.
	 */
	private int 	m_nSelPos		= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wode_black_friend);

		// Defaults to FROM_TYPE_HAOYOU when the extra is absent; any value other than 0, 1 or 2
		// sends no request, so the list stays empty.
		m_nFromeType = this.getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_HAOYOU);

		initView();
		initListViewListener();

		if (m_nFromeType == FROM_TYPE_HAOYOU) {
			// Request code 7 is the value the handler later sees as "type" for this reply; 8 and 9
			// below play the same role for the other kinds.
			CallUtils.getMsgFriendBlackList callD = RetrofitUtils.createApi(this, CallUtils.getMsgFriendBlackList.class);
			RetrofitUtils.Request(mContext, 7, callD.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
			showWaitingView();
		} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
			CallUtils.getFriendBlockList callD = RetrofitUtils.createApi(this, CallUtils.getFriendBlockList.class);
			RetrofitUtils.Request(mContext, 8, callD.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
			showWaitingView();
		} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
			CallUtils.getMyActionBlackList callD = RetrofitUtils.createApi(this, CallUtils.getMyActionBlackList.class);
			RetrofitUtils.Request(mContext, 9, callD.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
			showWaitingView();
		}
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard before the activity leaves the foreground.
		Utils.hideKeyboard(mContext, etKeyword);

		super.onPause();
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_yipinbi_haoyou);

		etKeyword		= (CustEditTextWithDelete)findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search with an empty field restores the full list; otherwise the trimmed text is
				// applied as a filter. Returning false leaves the editor's default action handling
				// in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (etKeyword.getText().toString().trim().length() > 0) {
						performFilter(etKeyword.getText().toString().trim());
					} else {
						arrList.clear();
						arrList.addAll(arrAllList);
						listAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});
		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean bFocus) {
				// On losing focus the expanded frame collapses back to the capsule only when the
				// field is empty (see setSearchFrameVisible).
				if (bFocus)
					setSearchFrameVisible(true);
				else {
					setSearchFrameVisible(false);
				}
			}
		});
		etKeyword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refilters on every keystroke; an empty key matches every name because
				// indexOf("") is 0, so clearing the text shows all entries again.
				performFilter(etKeyword.getText().toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		reSearchFrame	= (RelativeLayout)findViewById(R.id.reSearchFrame);
		reSearchCapsule	= (RelativeLayout)findViewById(R.id.reSearchCapsule);
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSearchFrameVisible(true);
				// Waits 500 ms after expanding the frame before focusing the field and asking for
				// the soft keyboard. Returning false leaves the touch unconsumed.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						etKeyword.requestFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 500);
				return false;
			}
		});

		lvList = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);

		// waitingBox is brought to the front so it covers the list whenever showWaitingView makes
		// it visible.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	void initListViewListener() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Only rows of view type 0 get the remove item; other types get an empty menu.
				switch (menu.getViewType()) {
				case 0:
					createMenu(menu);
					break;
				}
			}
		};
		lvList.setMenuCreator(creator);
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// The bounds check stops a stale position from reaching arrList.get; the
					// position is saved so the handler can find the row when the reply comes back.
					if (position < arrList.size()) {
						m_nSelPos = position;

						if (m_nFromeType == FROM_TYPE_HAOYOU) {
							CallUtils.setMsgFriendBlack callB = RetrofitUtils.createApi(WodeBlackFriendActivity.this, CallUtils.setMsgFriendBlack.class);
							// Sends the entry's userIdx as a string together with the value "0";
							// the other two kinds below send the same arguments to their own
							// endpoints.
							RetrofitUtils.Request(mContext, 10, callB.getCall(myglobal.user.getUserToken(), 
									MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), 
									arrList.get(position).userIdx + "", "0"), handler);
							showProgDlg(false);
						} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
							CallUtils.setBlockFriend callC = RetrofitUtils.createApi(WodeBlackFriendActivity.this, CallUtils.setBlockFriend.class);
							RetrofitUtils.Request(mContext, 11, callC.getCall(myglobal.user.getUserToken(), 
									MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), 
									arrList.get(position).userIdx + "", "0"), handler);
							showProgDlg(false);
						} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
							CallUtils.setShowMeAction callE = RetrofitUtils.createApi(WodeBlackFriendActivity.this, CallUtils.setShowMeAction.class);
							RetrofitUtils.Request(mContext, 12, callE.getCall(myglobal.user.getUserToken(), 
									MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), 
									arrList.get(position).userIdx + "", "0"), handler);
							showProgDlg(false);
						}
					}
					break;
				}
			}
		});

		// Pulling is disabled in both directions, so the list is loaded only by the request sent
		// from onCreate.
		lvList.setPullRefreshEnable(false);
		lvList.setPullLoadEnable(false);
		setAdapter();
	}

	class ViewHolder {
		TextView 	tvName;
		ImageView 	ivPhoto;
		Button 		btnOut;
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter() {
		}
		/**
		 * Row count follows arrList, so filtering and removals change what is displayed once
		 * notifyDataSetChanged runs.
		 */
		public int getCount() {
			return arrList.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_black_friend, null);
				holder = new ViewHolder();
				holder.tvName 			= (TextView)convertView.findViewById(R.id.tvName);
				holder.ivPhoto 			= (ImageView)convertView.findViewById(R.id.ivPhoto);
				holder.btnOut 			= (Button)convertView.findViewById(R.id.btnOut);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			friendInfo data = arrList.get(position);
			holder.tvName.setText(data.userName);
			showImageByLoader(UtilsMe.getUserImg(data.userIdx, false), holder.ivPhoto, optionsPortrait, 0);

			// The row button is always hidden; removal goes only through the swipe menu.
			holder.btnOut.setVisibility(View.GONE);

			return convertView;
		}
	}

	private void createMenu(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		// A red item 95 dp wide (converted to pixels), with a white 15-size title.
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle(getString(R.string.label_yichu));
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	private void setSearchFrameVisible(boolean bFlag) {
		if (bFlag) {
			// Expanding always swaps the capsule for the full search frame.
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		} else {
			// Collapsing is skipped while the field holds text, so an active filter stays visible.
			if (etKeyword.getText().toString().trim().length() <= 0) {
				reSearchCapsule.setVisibility(View.VISIBLE);
				reSearchFrame.setVisibility(View.GONE);
			}
		}
	}

	private void performFilter(String strKey) {
		arrList.clear();
		for (int i = 0;i < arrAllList.size();i ++) {
			// Case-sensitive substring match on userName; order from arrAllList is kept.
			if (arrAllList.get(i).userName.indexOf(strKey) >= 0) {
				arrList.add(arrAllList.get(i));
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	private void setAdapter() {
		// The adapter is created and attached on the first call; later calls only refresh it.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else
			listAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	public Handler 		handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies that arrive when mContext is null are ignored.
			if (mContext != null) {
				hideWaitingView();

				int nInputType = msg.getData().getInt("type");

				// State 1 means a network failure. Any other state has its content parsed: success
				// sets nWhat to 0 and a parse failure sets it to 2. For example, state 0 with
				// content "abc" throws and shows the content error toast.
				int nWhat = msg.getData().getInt("state");
				String returnValue = msg.getData().getString("content");
				JSONObject resultJS = null;
				if (nWhat != 1) {//succ
					try {
						resultJS = new JSONObject(returnValue);
						if (resultJS == null)
							nWhat = 2;
						else
							nWhat = 0;

					} catch (Exception e) {
						nWhat = 2;
					}
				}

				if (nWhat == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (nWhat == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else {
					String result = null, msgStr = null;

					switch (nInputType) {
					case 7:
					case 8:
					case 9:
						try {
							result = resultJS.getString("result");

							// Only result "1" counts as success; any other result shows the
							// server's "msg" text.
							if (result != null && result.equals("1")) {
								JSONArray listD = resultJS.getJSONArray("list");
								// Both lists are rebuilt from the same objects, so the list shows
								// every entry whatever text is in the search field.
								arrList.clear();
								arrAllList.clear();
								for (int j = 0;j < listD.length();j ++) {
									friendInfo info = new friendInfo((JSONObject)listD.get(j));
									arrList.add(info);
									arrAllList.add(info);
								}
								setAdapter();
							} else {
								msgStr = resultJS.getString("msg");
								Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
					case 10:
					case 11:
					case 12:
						try {
							result = resultJS.getString("result");

							if (result != null && result.equals("1")) {
								// The saved row is found in arrList, its first match by userIdx is
								// removed from arrAllList, and then it is removed from arrList by
								// position. Example: arrAllList [A(3), B(7)] filtered to arrList
								// [B], with m_nSelPos 0, removes index 1 from arrAllList and index
								// 0 from arrList.
								friendInfo info = arrList.get(m_nSelPos);

								for (int i = 0;i < arrAllList.size();i ++) {
									if (arrAllList.get(i).userIdx == info.userIdx) {
										arrAllList.remove(i);
										break;
									}
								}

								arrList.remove(m_nSelPos);
								setAdapter();
							} else {
								msgStr = resultJS.getString("msg");
								Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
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
	};
}
