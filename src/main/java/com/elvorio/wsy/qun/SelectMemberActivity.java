/*
 * Shows the signed-in user's friends, fetched from the server, as a searchable list indexed by
 * pinyin initial, and returns either one tapped friend or a comma-joined set of checked friends to
 * the calling activity. onCreate reads the mode from the intent, builds the views and sends one
 * request. The handler parses the reply into arrMemberItems plus an optional patItem, marks people
 * already in the group, and calls initFriendArray to sort, bind the adapter and run an empty
 * filter. Each keystroke has performFilter rebuild arrFilteredMemberItems, and the adapter, click
 * handler and section index all read positions from that list.
 */
package com.elvorio.wsy.qun;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.GroupMemberItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class SelectMemberActivity extends MyBaseActivity2 {
	/**
	 * Members already in the group, passed in by the caller; read only in TYPE_ADD_GROUP_MEMBER
	 * mode, where a missing extra becomes an empty list so the title count and the marking loops
	 * can use it.
	 */
	ArrayList<GroupMemberItem> arrayAlreadyMember;
	
	/**
	 * Stays null until the first successful load, which is why performFilter checks it before
	 * notifying.
	 */
	IndexListAdapter adapter = null;

	EditText etKeyword;

	IndexableListView lvList;

	/**
	 * The trimmed search text last applied by performFilter.
	 */
	String key = "";

	/**
	 * Every parsed member, sorted by userEnName; the source for filtering and for building the
	 * multi-select result.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();

	/**
	 * The rows on screen; it is cleared and refilled in place rather than replaced, then followed
	 * by notifyDataSetChanged.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	
	/**
	 * Comma-separated userIdx values of the checked rows, built on the confirm click, e.g. "5,12".
	 */
	String selIdxs = "";

	/**
	 * Built from "patInfo" only when the group type is 0; it is kept out of arrMemberItems and
	 * always placed first in the filtered list when it matches the key.
	 */
	FriendItem patItem = null;
	
	/**
	 * 1 requests the message-friend list and 0 the friend list; the -1 default set in onCreate
	 * sends no request.
	 */
	int m_nGroupType = 0;
	int m_nCallType = TYPE_SELECT_ONE;
	
	public static int TYPE_ADD_GROUP_MEMBER = 0; // 群聊天室 群成员选择的时候
	public static int TYPE_SELECT_ONE = 1; // 通讯录
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);

		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_nCallType = getIntent().getIntExtra("IT_KEY_TYPE", TYPE_SELECT_ONE);
		if (m_nCallType == TYPE_ADD_GROUP_MEMBER) {
			arrayAlreadyMember = getIntent().getParcelableArrayListExtra("IT_KEY_ARRAY");
			if (arrayAlreadyMember == null) {
				arrayAlreadyMember = new ArrayList<GroupMemberItem>();
			}
		}

		// Views must exist before listeners attach to them and before getMenber shows the waiting
		// view.
		initView();
		initListener();
		getMenber();
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard so it does not stay open over the next screen.
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	void initView() {
		// In add mode the title shows how many members the group already has.
		if (m_nCallType == TYPE_ADD_GROUP_MEMBER) {
			((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan)
					+ "(" + arrayAlreadyMember.size() + ")");
			((TextView) findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
			((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
			((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
		} else if (m_nCallType == TYPE_SELECT_ONE) {
			((TextView) findViewById(R.id.tvTitle)).setText("通讯录");
			
			((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		}
		
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

		etKeyword = (EditText) findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);

		// The shared waiting overlay is raised above the list and hidden until getMenber starts a
		// request.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	void initListener() {
		lvList.setFastScrollEnabled(true);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 直接对条目进行事件监听
					@Override // 参数含义：arg0 是ListView; v 是条目视图;
								// pos 是索引; arg3 是 RowID
					public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
						// Ignores taps on positions outside the filtered list.
						if (pos < 0 || pos >= arrFilteredMemberItems.size())
							return;

						FriendItem item = arrFilteredMemberItems.get(pos);
						if (item == null)
							return;
						
						if (m_nCallType == TYPE_ADD_GROUP_MEMBER) {
							// isCheck holds three states: 0 unchecked, 1 checked, 2 already a
							// member and locked. Locked rows ignore taps, and 1 - isCheck flips 0
							// to 1 and 1 to 0.
							if (item.isCheck == 2 ) return;
							item.isCheck = 1 - item.isCheck;
							if (item.isCheck == 1) {
								// ivCheck is the row image that getView stored on this item, so
								// the icon changes without a full list refresh.
								item.ivCheck.setImageResource(R.drawable.icon_check2_on);
							} else {
								item.ivCheck.setImageResource(R.drawable.icon_check2_off);
							}
						} else if (m_nCallType == TYPE_SELECT_ONE){
							// In single-pick mode the first tap returns the id as a string and the
							// name, then closes.
							Intent it = new Intent();
							it.putExtra("userIdx", item.userIdx + "");
							it.putExtra("userName", item.userName);
		        			setResult(RESULT_OK, it);
		        			
		        			finish();
						}
					}
				});

		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, so the list is refiltered per keystroke.
				performFilter(s); // 输入文本之后调用该方法
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sorting arrMemberItems before performFilter("") makes the filtered list keep pinyin order,
	 * which the adapter's letter headers and section lookup depend on.
	 */
	void initFriendArray() {
		adapter = new IndexListAdapter(SelectMemberActivity.this);
		lvList.setAdapter(adapter);

		sortArrayByPinyin(arrMemberItems);

		hideWaitingView();

		performFilter("");
	}

	/**
	 * Converts each char above 128 to its first toneless lowercase pinyin reading and copies other
	 * chars unchanged, then uppercases the result; e.g. a name made of the character for "zhang"
	 * followed by "a" gives "ZHANGA". Chars with no pinyin reading add nothing.
	 */
	String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (sss != null) {
						pybf.append(sss[0]);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		// An empty result becomes "#", so the adapter's charAt(0) calls always find a first
		// character.
		if ("".equals(pybf.toString().toUpperCase())) {
			pybf.append("#");
		}
		return pybf.toString().toUpperCase();
	}
	
	/**
	 * Keeps items whose title or userName contains the key as a case-sensitive substring; an empty
	 * key keeps everything, with patItem ahead of the sorted members.
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();

		key = s.toString().trim();
		if (patItem != null) {
			if (key.length() == 0 || patItem.title.contains(key)
					|| patItem.userName.contains(key)) {
				arrFilteredMemberItems.add(patItem);
			}
		}
		for (int i = 0; i < arrMemberItems.size(); i++) {
			if (key.length() == 0 || arrMemberItems.get(i).title.contains(key)
					|| arrMemberItems.get(i).userName.contains(key)) {
				arrFilteredMemberItems.add(arrMemberItems.get(i));
			}
		}

		// the adapter only exists once the member list has been loaded
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts in place by userEnName with the default-locale Collator; because userEnName is
	 * uppercase pinyin, the list ends up in pinyin order.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};

		Collections.sort(arrItems, myComparator);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// Confirm: gathers the ids of rows with isCheck 1, patItem first when it is checked and
		// its id is nonzero. Locked rows (2) are left out, and an empty selection shows a toast
		// and keeps the screen open.
		case R.id.loOption:
			selIdxs = "";
			if (patItem != null) {
				if (patItem.userIdx != 0 && patItem.isCheck == 1)
					selIdxs = patItem.userIdx + "";
			}
			for (int i = 0; i < arrMemberItems.size(); i++) {
				if (arrMemberItems.get(i).isCheck == 1) {
					if (selIdxs.equals("")) {
						selIdxs = arrMemberItems.get(i).userIdx + "";
					} else {
						selIdxs += "," + arrMemberItems.get(i).userIdx ;
					}
				}
			}
			if (MyUtil.isEmpty(selIdxs)) {
				Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent it = new Intent();
			it.putExtra("IT_KEY_1", selIdxs);
			setResult(RESULT_OK, it);
			
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Request codes 27 and 41 come back as the message's "type" and pick the handler branch. The
	 * user token and the value stored in secure preferences under "wsy_getui_cid" go with each
	 * call; the friend-list call also sends "41".
	 */
	private void getMenber() {
		if (m_nGroupType == 1) {
			CallUtils.getMsgFriendList getMsgFriendList = RetrofitUtils.createApi(mContext,
					CallUtils.getMsgFriendList.class);
			RetrofitUtils.Request(mContext,
					27,
					getMsgFriendList.getCall(myglobal.user.getUserToken(),
							MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
		} else if (m_nGroupType == 0) {
			CallUtils.getFriendList getFriendList = RetrofitUtils.createApi(mContext, CallUtils.getFriendList.class);
			RetrofitUtils.Request(mContext,
					41,
					getFriendList.getCall(myglobal.user.getUserToken(),
							MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
		}
		// The waiting view is shown for both group types; the handler hides it when the reply
		// arrives.
		showWaitingView();
	}

	/**
	 * Replies arrive with Bundle keys "type", "state" and "content".
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Drops the reply once mContext has been cleared.
			if (mContext == null)
				return;

			hideWaitingView();

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			// state: 1 = network error, 2 = invalid content, 0 = valid content
			if (state == 1) {
				// network error
			} else {
				// Any state other than 1 is first reset to 2 and raised to 0 only if the content
				// parses to a JSON object, so a parse exception falls through to the content-error
				// toast.
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}

				} catch (Exception e) {
				}

			}

			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
				case 41:
				case 27:
					try {
						String result = jsContentObj.getString("result");
						// A "result" of "1" means success; otherwise the server's "msg" text is
						// shown.
						if (result != null && result.equals("1")) {
							arrMemberItems.clear();
							
							JSONArray jsonArr = null;
							// The array's key depends on which endpoint was called.
							if (m_nGroupType == 0) {
								jsonArr = (JSONArray) jsContentObj.get("friendList");
							} else if (m_nGroupType == 1) {
								jsonArr = (JSONArray) jsContentObj.get("list");
							}
							if (jsonArr != null) {
								for (int i = 0; i < jsonArr.size(); i++) {
									JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
									FriendItem item = new FriendItem();
									item.setPropertys(jsMyItemObj);
									// The sort key comes from the name that getView displays,
									// title when valid, else userName.
									item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title
											: item.userName);
									arrMemberItems.add(item);
								}
							}
							
							if (m_nGroupType == 0) {
								JSONObject patInfo = jsContentObj.getJSONObject("patInfo");
								if (patInfo != null) {
									patItem = new FriendItem();
									patItem.setPropertys(patInfo);
									patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title
											: patItem.userName);
									patItem.isParent = true;
								}
							}

							// Marks rows whose userIdx matches an existing member with isCheck 2;
							// a nested scan of every member against every existing member.
							if (m_nCallType == TYPE_ADD_GROUP_MEMBER) {
								for (int i = 0; i < arrMemberItems.size(); i++) {
									boolean isFound = false;
									for (int j = 0; j < arrayAlreadyMember.size(); j++) {
										if (arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx) {
											isFound = true;
											break;
										}
									}

									if (isFound) {
										arrMemberItems.get(i).isCheck = 2;
									}
								}
								
								
								// A userIdx of 0 is treated as having no id, so that patItem is
								// never locked.
								if (patItem != null && patItem.userIdx != 0) {
									boolean isFound = false;
									for (int j = 0; j < arrayAlreadyMember.size(); j++) {
										if (patItem.userIdx == arrayAlreadyMember.get(j).userIdx) {
											isFound = true;
											break;
										}
									}

									if (isFound) {
										patItem.isCheck = 2;
									}
								}
							}

							// Rebuilds the adapter and list from the freshly parsed data.
							initFriendArray();
							
						} else {
							String message = jsContentObj.getString("msg");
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
		};
	};

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;

		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;

		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
	}

	/**
	 * Binds arrFilteredMemberItems to the indexed list; the fast-scroll sections are "#" followed
	 * by A to Z.
	 */
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		private Context mContext;

		public IndexListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the end returns the recycled view unchanged.
			if (position >= arrFilteredMemberItems.size()) {
				return convertView;
			}
			View v = convertView;
			ViewHolder viewHolder = null;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_contacts, null);

				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
				viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
				viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
				viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			FriendItem item = arrFilteredMemberItems.get(position);
			if (item != null) {

				if (m_nCallType == TYPE_ADD_GROUP_MEMBER) {
					viewHolder.ivSelected.setVisibility(View.VISIBLE);
					if (item.isCheck == 1) {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
					} else if (item.isCheck == 2) {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
					} else {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
					}
					
					// Stored on the item so the click listener can change this row's icon in
					// place.
					item.ivCheck = viewHolder.ivSelected;
				} else if (m_nCallType == TYPE_SELECT_ONE) {
					viewHolder.ivSelected.setVisibility(View.GONE);
				}
				
				viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
				if (MyUtil.isValid(item.patName)) {// 推荐人
					viewHolder.tvParent.setVisibility(View.GONE);
					viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
				} else {
					viewHolder.tvParent.setVisibility(View.GONE);
				}

				// The patItem row gets no letter header.
				if (item.isParent) {
					viewHolder.loAlpha.setVisibility(View.GONE);
					showImageByLoader(
							NetConfiguration.getPortraitURL(item.userIdx, 0, false,
									(int)getResources().getDimension(R.dimen.memberIconSize),
									(int)getResources().getDimension(R.dimen.memberIconSize)),
							viewHolder.ivItemIcon, optionsPortrait, 0);
					viewHolder.ivLevel.setVisibility(View.GONE);
					viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
				} else {
					showImageByLoader(
							NetConfiguration.getPortraitURL(item.userIdx, 0, false,
									(int)getResources().getDimension(R.dimen.memberIconSize),
									(int)getResources().getDimension(R.dimen.memberIconSize)),
							viewHolder.ivItemIcon, optionsPortrait, 0);
					viewHolder.ivLevel.setVisibility(View.GONE);
					// 首字母
					if (position == 0) {
						viewHolder.loAlpha.setVisibility(View.VISIBLE);
						viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
					} else {
						FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
						if (prevItem.isParent) {
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {
							String preName = prevItem.userEnName;
							String curName = item.userEnName;
							if (!StringMatcher.match(String.valueOf(preName.charAt(0)),
									String.valueOf(curName.charAt(0)))) {
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								viewHolder.loAlpha.setVisibility(View.GONE);
							}
						}
					}

					// Picks the grade icon by comparing with patItem's id.
					if (patItem != null && patItem.userIdx == item.userIdx) {
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					} else {
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
			}

			return v;
		}

		@Override
		public int getPositionForSection(int section) {
			int count = getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;

					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Returns 27 single-character labels, one for each char of mSections.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++) {
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}

		@Override
		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is its position in the filtered list.
			return position;
		}

		/**
		 * Empties the filtered list and drops the adapter's context reference.
		 */
		public void free() {
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}
	}
}
