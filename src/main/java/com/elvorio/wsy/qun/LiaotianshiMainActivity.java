/*
 * Shows a searchable list of groups fetched from the server with the signed-in user's token, and
 * opens a group's detail screen or the group-creation screen. onCreate builds the views and sends
 * the first request, which shows the waiting view. onResume refreshes quietly when no request is
 * pending. The reply reaches handler, which rebuilds arrAllList and re-applies the current search
 * text through performFilter. performFilter fills arrList, the list the adapter and row clicks
 * read. The search bar switches between a collapsed capsule and an expanded frame, depending on
 * focus and on whether text is entered.
 */
package com.elvorio.wsy.qun;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.GroupItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.CustEditTextWithDelete;

public class LiaotianshiMainActivity extends MyBaseActivity2 {
	/*
	 * Definition UI component
	 */
	private CustEditTextWithDelete etKeyword;
	private RelativeLayout reSearchFrame, reSearchCapsule;
	private ListView lvList;

	/*
	 * Define variable
	 */
	private ArrayList<GroupItem> arrList = new ArrayList<GroupItem>();
	/**
	 * arrAllList holds every group from the last successful reply, while arrList is the filtered
	 * subset the adapter draws, so row positions index arrList.
	 */
	private ArrayList<GroupItem> arrAllList = new ArrayList<GroupItem>();
	private ListAdapter listAdapter;
	
	private Handler mHandler = new Handler();
	/**
	 * True from sending a request until handler receives any reply; onResume skips a refresh while
	 * it is set.
	 */
	private boolean m_bIsGetting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liaotianshi_main);

		initView();
		setAdapter();
		
		// onCreate sets m_bIsGetting here, so the onResume that follows does not send a second
		// request.
		getGroupList(true);
	}

	@Override
	protected void onResume() {
		// Later resumes, such as returning from group creation, refresh without showing the
		// waiting view.
		if (m_bIsGetting == false) {
			getGroupList(false);
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Utils.hideKeyboard(mContext, etKeyword);
		
		super.onPause();
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_liaotianshi);
		// plus button
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, CreateGroupActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", 1);
				
				startActivity(it);
			}
		});
		
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Perform filtering
					if (etKeyword.getText().toString().trim().length() > 0) {
						// Search is also applied on every keystroke by the TextWatcher below; this
						// path resets to the full list directly when the trimmed text is empty.
						performFilter(etKeyword.getText().toString().trim());
					} else {
						arrList.clear();
						arrList.addAll(arrAllList);
						listAdapter.notifyDataSetChanged();
					}
				}
				
				// Returning false does not consume the action, so the editor's default handling
				// still runs.
				return false;
			}
		});
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on each change, so the list follows typing. An empty trimmed key matches
				// every group, because indexOf("") is 0.
				performFilter(etKeyword.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean bFocus) {
				if (bFocus == true) {
					// Gaining focus always expands the frame, while losing focus collapses it only
					// when the field is empty (see setSearchFrameVisible).
					setSearchFrameVisible(true);
				} else {
					setSearchFrameVisible(false);
				}
			}
		});
		
		reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);

		reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				setSearchFrameVisible(true);
				// Focus and the soft keyboard are requested 500 ms after the frame is made
				// visible, not during the touch.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						etKeyword.requestFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 500);
				
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});
		
		lvList = (ListView) findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Positions refer to the filtered arrList, so the bounds check is made against it
				// rather than arrAllList.
				if (pos >= 0 && pos < arrList.size()) {
					GroupItem item = arrList.get(pos);
					
					Intent it = new Intent(mContext, QunZhiliaoActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 1);
					it.putExtra("IT_KEY_IDX", item.groupIdx);
					it.putExtra("IT_KEY_PAGE_TYPE", false);
					startActivity(it);
				}
			}
		});

		// The waiting view is raised above the list so it covers the list while shown, and starts
		// hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	private void setSearchFrameVisible(boolean bFlag) {
		if (bFlag == true) {
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		} else {
			// Collapsing is skipped while text remains, so an active filter stays visible.
			if (etKeyword.getText().toString().trim().length() <= 0) {
				reSearchCapsule.setVisibility(View.VISIBLE);
				reSearchFrame.setVisibility(View.GONE);
			}
		}
	}

	private void performFilter(String strKey) {
		arrList.clear();
		for (int i = 0; i < arrAllList.size(); i++) {
			// Case-sensitive substring match: the key "ab" matches "Cabin" but not "ABC".
			if (arrAllList.get(i).groupName.indexOf(strKey) >= 0) {
				arrList.add(arrAllList.get(i));
			}
		}
		
		// With no matches the list is hidden; the not-found text appears only when the field holds
		// any characters (untrimmed), otherwise nothing is shown.
		if (arrList.size() == 0) {
			findViewById(R.id.lvList).setVisibility(View.GONE);
			if (etKeyword.getText().toString().length() > 0) {
				findViewById(R.id.tvNotExist).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tvNotExist).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.lvList).setVisibility(View.VISIBLE);
			findViewById(R.id.tvNotExist).setVisibility(View.GONE);
			// Creates the adapter on first use, otherwise tells it arrList changed.
			setAdapter();
		}
	}

	private void getGroupList(boolean ifShow) {
		// The request id 40 is what handler switches on to recognise this reply.
		CallUtils.getGroupList getGroupList = RetrofitUtils.createApi(mContext, CallUtils.getGroupList.class);
		RetrofitUtils.Request(mContext, 40, getGroupList.getCall(myglobal.user.getUserToken(),
		        MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "1"), handler);

		m_bIsGetting = true;
		if (ifShow == true) {
			showWaitingView();
		}
	}

	private void setAdapter() {
		// The adapter is created once and bound to lvList; it reads arrList directly, so later
		// calls only notify it.
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}		
	}
	
	// state: 1 = network error, 2 = bad content, 0 = parsed
	public Handler handler = new Handler() {
		// Messages carry "type", "state" and "content" in their data bundle.
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;
			
			// Cleared on every reply, errors included, so the next onResume can try again.
			m_bIsGetting = false;
			hideWaitingView();
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			// Any state other than 1 becomes 0 only if the content parses to a non-null JSON
			// object; a parse exception or null leaves it at 2.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) { }
			}
			// Check NETWORK state
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
				case 40:
					try {
						String result = jsContentObj.getString("result");
						// A result of "1" means success: arrAllList is replaced wholesale, then
						// the current search text is re-applied so an active filter survives the
						// refresh.
						if (result != null && result.equals("1")) {
							arrAllList.clear();
							
							JSONArray jsonArr = (JSONArray) jsContentObj.get("list");
							for (int i = 0; i < jsonArr.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
								
								GroupItem item = new GroupItem();
								item.setPropertys(jsMyItemObj);
								
								arrAllList.add(item);		
							}

							performFilter(etKeyword.getText().toString().trim());
						} else {
							// On any other result the server's "msg" text is shown as a toast.
							String message = jsContentObj.getString("msg");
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
		
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip repeated findViewById
	 * calls.
	 */
	static class ViewHolder
	{
		TextView tvItemName;
		ImageView ivItemIcon, ivItemArrow;
	}

	// ListAdapter
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter() {
		}

		public int getCount() {
			return arrList.size();
		}

		public Object getItem(int position) {
			// Returns null; the adapter and click handler read arrList directly instead.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated only when no recycled view is supplied; the holder is attached so later
				// calls reuse it.
				convertView = mInflater.inflate(R.layout.list_item_group_list, null);

				holder = new ViewHolder();
				holder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
				holder.ivItemIcon = (ImageView) convertView.findViewById(R.id.ivItemIcon);
				holder.ivItemArrow = (ImageView) convertView.findViewById(R.id.ivItemArrow);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupItem info = arrList.get(position);
			holder.tvItemName.setText(info.groupName);
			// The icon is loaded from the image address that UtilsMe builds from the group's
			// index.
			showImageByLoader(UtilsMe.getGroupImg(info.groupIdx, 1, false), holder.ivItemIcon, optionsPortrait, 0);
			// The arrow is hidden on every row.
			holder.ivItemArrow.setVisibility(View.INVISIBLE);
		
			return convertView;
		}
	}
}
