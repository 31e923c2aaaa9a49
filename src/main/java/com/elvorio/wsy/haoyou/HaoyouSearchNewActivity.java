/*
 * Shows a searchable list of the user's friends. initData sends request type 27, and the response
 * arrives in handler. Each entry becomes a SearchItem in arrSearchItems, sorted by a Collator on
 * Name. Each keystroke in etKeyword re-runs performFilter, which copies substring matches into
 * arrFilteredMemberItems, the list ListAdapter draws. Tapping a row opens a detail screen chosen
 * by the item's itemType. initView must run before initListener and initData, since both use the
 * views it looks up.
 */
package com.elvorio.wsy.haoyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elvorio.wsy.qun.QunZhiliaoActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;

public class HaoyouSearchNewActivity extends MyBaseActivity2 {

	/**
	 * itemType values a SearchItem can carry; the list click listener maps each known value to a
	 * destination screen.
	 */
	public static final int SEARCH_TYPE_UNKNOW = -1;
	public static final int SEARCH_TYPE_HAOYOU = 0;
	public static final int SEARCH_TYPE_QUN = 1;
	public static final int SEARCH_TYPE_TUANDUI_YONGHU = 2;
	public static final int SEARCH_TYPE_TUANDUI_QUN = 3;
	public static final int SEARCH_TYPE_TIANJIA = 4; // 查找到的非好友 → 加好友

	private ListAdapter adapter = null;
	/**
	 * Trimmed text of the last filter run; an empty key means nothing is shown.
	 */
	private String key = "";

	EditText etKeyword;
	private TextView tvNotExist;
	private ListView lvList;

	/**
	 * Full list built from server responses; it is never shown directly, only filtered into
	 * arrFilteredMemberItems.
	 */
	private ArrayList<SearchItem> arrSearchItems = new ArrayList<SearchItem>();
	/**
	 * Backing list of ListAdapter; every change must be followed by setAdapter so the ListView
	 * refreshes.
	 */
	ArrayList<SearchItem> arrFilteredMemberItems = new ArrayList<SearchItem>();

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_haoyou_search);

		initView();
		initListener();

		initData();
		setAdapter();

		// Focus and the soft keyboard are requested 500 ms after creation rather than inline in
		// onCreate.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				etKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager) HaoyouSearchNewActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
	}

	@Override
	protected void onPause(){
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	////////////////////
	// Private Class
	private class SearchItem{
		/**
		 * With the default SEARCH_TYPE_UNKNOW, a row matches no branch in the click listener, so
		 * tapping it does nothing.
		 */
		int itemType = SEARCH_TYPE_UNKNOW;
		long Idx = 0;
		String Name = "";
		String NameComment = "";
	}

	public class ViewHolder{
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
		TextView tvNew = null;
	}

	public class ListAdapter extends BaseAdapter {
		private Context mContext;

		public ListAdapter(Context context) {
			super();
			mContext = context;
		}

		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A position past the filtered list returns the view unchanged, possibly null if no
			// convertView was given.
			if(position < arrFilteredMemberItems.size()){
				ViewHolder viewHolder;
				// Inflates and looks up child views only for a new row; recycled rows reuse the
				// ViewHolder stored in the tag.
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.list_item_contacts, null);

					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout)v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView)v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView)v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
					viewHolder.tvNew = (TextView)v.findViewById(R.id.tvNew);
					v.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)v.getTag();
				}

				final SearchItem item = arrFilteredMemberItems.get(position);
				if(item != null){
					viewHolder.ivSelected.setVisibility(View.GONE);
					// The friend comment is shown in place of the user name when MyUtil.isValid
					// accepts it.
					viewHolder.tvName.setText(MyUtil.isValid(item.NameComment) ? item.NameComment : item.Name);
					viewHolder.tvParent.setVisibility(View.GONE);
					viewHolder.tvNew.setVisibility(View.GONE);

					// Portrait is loaded by user index, with the memberIconSize dimension used for
					// both width and height.
					showImageByLoader(NetConfiguration.getPortraitURL(item.Idx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);
					viewHolder.ivLevel.setVisibility(View.GONE);
					viewHolder.loAlpha.setVisibility(View.GONE);
				}
			}

			return v;
		}
	}

	void initView(){
		((TextView)findViewById(R.id.tvCancel)).setOnClickListener(this);
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		tvNotExist = (TextView)findViewById(R.id.tvNotExist);
		lvList = (ListView)findViewById(R.id.lvList);

		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	void initListener(){
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
			                        long id) {
				// Guards against a tap arriving after the filtered list has shrunk.
				if(arrFilteredMemberItems.size() > pos){
					SearchItem item = arrFilteredMemberItems.get(pos);
					// QUN and TUANDUI_QUN both open QunZhiliaoActivity and differ only in
					// IT_KEY_FROME_TYPE (1 vs 0); TIANJIA opens the add-friend screen.
					if(item.itemType == SEARCH_TYPE_HAOYOU){
						Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", item.Idx);
						startActivity(it);
					}else if (item.itemType == SEARCH_TYPE_QUN) {
						Intent it = new Intent(mContext, QunZhiliaoActivity.class);
						it.putExtra("IT_KEY_FROME_TYPE", 1);
						it.putExtra("IT_KEY_IDX", item.Idx);
						it.putExtra("IT_KEY_PAGE_TYPE", false);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_TUANDUI_YONGHU){
						Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", item.Idx);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_TUANDUI_QUN){
						Intent it = new Intent(mContext, QunZhiliaoActivity.class);
						it.putExtra("IT_KEY_FROME_TYPE", 0);
						it.putExtra("IT_KEY_IDX", item.Idx);
						it.putExtra("IT_KEY_PAGE_TYPE", false);
						startActivity(it);
					}else if(item.itemType == SEARCH_TYPE_TIANJIA){
						Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
						it.putExtra("IT_KEY_IDX", item.Idx);
						startActivity(it);
					}
				}
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering runs on every text change, including deletions, so the list always
				// reflects the current field content.
				performFilter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	void initData(){
		arrSearchItems.clear();

		CallUtils.getMsgFriendList callGetMsg = RetrofitUtils.createApi(mContext, CallUtils.getMsgFriendList.class);
		// The code 27 is echoed back in the message's "type" field; handler uses it to pick the
		// parsing branch.
		RetrofitUtils.Request(mContext,
				27,
				callGetMsg.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")),
				handler);

		// The waiting view stays up until handler receives any response, success or failure.
		showWaitingView();
	}


	/**
	 * The first call creates and attaches the adapter; later calls only notify it, because the
	 * adapter reads arrFilteredMemberItems live.
	 */
	void setAdapter(){
		if(adapter == null){
			adapter = new ListAdapter(HaoyouSearchNewActivity.this);
			lvList.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	/////////////
	// Operation
	void performFilter(CharSequence s){
		// The previous result is discarded first, including any item added directly by the type-37
		// response branch.
		arrFilteredMemberItems.clear();
		key = s.toString().trim();

		// Matching is a case-sensitive substring test on Name or NameComment. For example, key
		// "li" matches Name "Wang li" but not "Li Wei". An empty key leaves the filtered list
		// empty.
		if (!MyUtil.isEmpty(key)) {
			for (int i = 0; i < arrSearchItems.size(); i++) {
				if (key.length() == 0 || arrSearchItems.get(i).Name.contains(key) || arrSearchItems.get(i).NameComment.contains(key))
					arrFilteredMemberItems.add(arrSearchItems.get(i));
			}
		}

		// Either the list or the "not found" text is visible. The "not found" text appears only
		// when a non-empty key matched nothing; an empty field hides both.
		if(arrFilteredMemberItems.size() != 0){
			tvNotExist.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
		}else{
			if (!MyUtil.isEmpty(key)) {
				tvNotExist.setVisibility(View.VISIBLE);
			}else{
				tvNotExist.setVisibility(View.GONE);
			}
			lvList.setVisibility(View.GONE);
		}

		setAdapter();
	}

	/**
	 * Sorts in place by the default-locale Collator, comparing Name only; NameComment does not
	 * affect order.
	 */
	void sortArrayByPinyin(ArrayList<SearchItem> arrItems){
		final Comparator<SearchItem> myComparator = new Comparator<SearchItem>() {
			private final Collator collator = Collator.getInstance();
			@Override
			public int compare(SearchItem object1, SearchItem object2) {
				return collator.compare(object1.Name, object2.Name);
			}
		};

		Collections.sort(arrItems, myComparator);
	}

	////////////////////////
	// HTTP Access Callback
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops the response if the activity context is gone.
			if (mContext == null)
				return;

			// Any response ends the wait, so the waiting view is hidden before the result is
			// checked.
			hideWaitingView();

			JSONObject jsContentObj = null;

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			// state 1: network error, 2: content error, 0: parsed successfully
			if (state != 1){
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null){
						state = 0;
					}
				} catch (Exception e) {
					state = 2;
				}
			}

			if (state == 1){
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			}else if (state == 2){
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			}else {
				switch (type) {
					// Only result "1" is treated as success; items are appended, so arrSearchItems
					// relies on initData having cleared it.
					case 27:
					{
						try {
							String result = jsContentObj.getString("result");
							if (result != null && result.equals("1")){
								JSONArray jsonArr = (JSONArray)jsContentObj.get("list");
								for (int i = 0; i < jsonArr.size(); i++){
									JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);

									SearchItem item = new SearchItem();
									item.itemType = SEARCH_TYPE_HAOYOU;
									item.Idx = MyUtil.getLongFromObj(jsMyItemObj.get("userIdx"));
									item.Name = MyUtil.getStringFromObj(jsMyItemObj.get("userName"));
									item.NameComment = MyUtil.getStrFromObj(jsMyItemObj.get("friendComment"));

									arrSearchItems.add(item);
								}

								sortArrayByPinyin(arrSearchItems);
								// Re-applies the current field text, so a keyword typed before the
								// response arrived filters the new data immediately.
								performFilter(etKeyword.getText().toString().trim());

								setAdapter();
							}else{
								// On a non-"1" result, the server's msg text is shown as-is.
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
					break;
					// Handles a single-user lookup. The user becomes a HAOYOU row if isMsgFriend
					// is 1, otherwise an add-friend TIANJIA row.
					case 37: // HaoyouChazhaoActivity 按手机号查找
					{
						if ("1".equals(jsContentObj.getString("result"))) {
							JSONObject info = jsContentObj.getJSONObject("info");
							SearchItem item = new SearchItem();
							item.itemType = info.getIntValue("isMsgFriend") == 1 ? SEARCH_TYPE_HAOYOU : SEARCH_TYPE_TIANJIA;
							item.Idx = info.getLongValue("userIdx");
							item.Name = info.getString("userName");
							item.NameComment = info.getString("friendComment");
							// Added straight to the filtered list, bypassing performFilter, so the
							// next keystroke removes it.
							arrFilteredMemberItems.add(item);
							setAdapter();
						} else {
							Toast.makeText(mContext, jsContentObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		}
	};

	//////////////////
	// Button click
	@Override
	public void onClick(final View v) {
		// Only the cancel view is handled; it closes the screen.
		switch (v.getId()) {
			case R.id.tvCancel:
				finish();
				break;
		}
	}
}
