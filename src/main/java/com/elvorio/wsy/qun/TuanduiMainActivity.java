/*
 * Shows the signed-in user's team contact list, lets the user filter it by keyword and opens a
 * chat group list or a member's profile on tap. getFriendList sends request 41, and handler parses
 * the reply into arrMemberItems plus an optional referrer patItem. initFriendArray then sorts
 * members by their upper-case pinyin spelling, and performFilter rebuilds arrFilteredMemberItems
 * with referrer, group row, then members. IndexListAdapter renders that filtered list with letter
 * headers and a fast-scroll section index. onCreate must run initView before any request, because
 * the handler path reads etKeyword and lvList.
 */
package com.elvorio.wsy.qun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.items.FriendItem;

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
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;
import org.selrivo.widget.CustEditTextWithDelete;

public class TuanduiMainActivity extends MyBaseActivity2
{
	/**
	 * List with a fast-scroll index bar; IndexListAdapter supplies its sections.
	 */
	IndexableListView	lvList;
	IndexListAdapter	adapter							= null;
	/**
	 * Last trimmed keyword applied by performFilter; empty means no filtering.
	 */
	String				key								= "";
	EditText			etKeyword;

	/**
	 * All members from the latest response, sorted by userEnName; arrFilteredMemberItems is the
	 * subset shown, and the adapter reads only that list.
	 */
	ArrayList<FriendItem>	arrMemberItems				= new ArrayList<FriendItem>();
	ArrayList<FriendItem>	arrFilteredMemberItems		= new ArrayList<FriendItem>();
	/**
	 * Referrer built from the response's patInfo; stays null when the reply has none, and is reset
	 * on every successful reload.
	 */
	FriendItem				patItem						= null;
	/**
	 * Fixed row that opens the group chat list; userIdx 0 is how the click listener and getView
	 * recognise it.
	 */
	FriendItem				groupItem					= new FriendItem();	// 交流群聊

	RelativeLayout		reSearchFrame, reSearchCapsule;

	boolean				load_start		= true;

	/**
	 * Used only to delay focusing the search box after the search capsule is touched.
	 */
	private Handler		mHandler		= new Handler();
	MyBroadcastReceiver	redrawReceiver;

	/**
	 * 获取下载的结果数据
	 */
	public Handler	handler	= new Handler()
								{
									// Runs on the thread this Handler was created on, so it can
									// update views directly.
									@Override
									public void handleMessage(Message msg)
									{
										// 如果activity被finish了，就不执行画面的显示了
										if (mContext != null)
										{
											hideWaitingView();
											// type is the request code given to
											// RetrofitUtils.Request (41 for the friend list);
											// state 1 is a network failure.
											int type = msg.getData().getInt("type");
											int state = msg.getData().getInt("state");
											String result = msg.getData().getString("content");
											JSONObject jsContentObj = null;
											String result2 = "";
											// state为1表示网络错误，否则解析返回的内容
											if (state != 1)
											{
												// Assume bad content until parsing yields an object,
												// so state ends as 0 (ok) or 2 (unparseable or
												// null).
												state = 2;
												try
												{
													jsContentObj = JSON.parseObject(result);
													if (jsContentObj != null)
													{
														state = 0;
													}
													else
														state = 2;
												}
												catch (Exception ex)
												{}
											}

											if (state == 1)
												Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
											else if (state == 2)
												Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
											else
											{
												switch (type)
												{
													case 41:
														// 取得好友列表的结果
														try
														{
															result2 = jsContentObj.getString("result");
															// The server signals success with result "1";
															// anything else, including a missing field, shows
															// the server's msg text.
															if (result2 == null || !result2.equals("1"))
															{
																result2 = jsContentObj.getString("msg");
																// 如果获取数据出错
																Toast.makeText(mContext, result2, Toast.LENGTH_SHORT).show();
															}
															else
															{
																arrMemberItems.clear();
																patItem = null;

																JSONArray jsonArr = (JSONArray) jsContentObj.get("friendList");
																for (int i = 0; i < jsonArr.size(); i++)
																{
																	JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
																	FriendItem item = new FriendItem();
																	item.setPropertys(jsMyItemObj);

																	// The display name (title if valid, otherwise
																	// userName) is converted to upper-case pinyin here,
																	// once, because sorting, letter headers and section
																	// lookup all read userEnName.
																	item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title
																			: item.userName);
																	arrMemberItems.add(item);

																	// A member flagged new stays new only if the local
																	// open log has no record of this user opening them;
																	// onItemClick writes that record.
																	if (item.isNew == 1)
																	{
																		boolean check = DBUtil.checkOpenUser(mContext,
																				myglobal.user.getUserIdx(), item.userIdx);
																		if (check == true){
																			item.isNew = 0;
																		}
																	}																	
																}

																JSONObject patInfo = jsContentObj.getJSONObject("patInfo");
																if (patInfo != null)
																{
																	patItem = new FriendItem();
																	patItem.setPropertys(patInfo);
																	patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title
																			: patItem.userName);
																	// isParent makes getView draw this row without a
																	// letter header.
																	patItem.isParent = true;
																}

																// Sort and refilter only after the whole list and
																// referrer are rebuilt.
																initFriendArray();
															}
														}
														catch (JSONException e)
														{
															// 数据格式出错的场合
															Toast.makeText(mContext, R.string.error_msg_content,
																	Toast.LENGTH_SHORT).show();
															e.printStackTrace();
														}
														break;
													default:
														break;
												}
											}
										}
									}
								};

	// 初始化布局
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandui_main);

		initView();
		initReciever();

		// 增加交流群聊画面
		groupItem.userIdx = 0;
		// userEnName must be non-empty because getView and getPositionForSection read its first
		// character.
		groupItem.userName = getString(R.string.label_qunliao);
		groupItem.userEnName = "QUNLIAO";

		// 取得朋友的列表
		getFriendList(true);
	}

	@Override
	protected void onPause()
	{
		// 隐藏键盘
		Utils.hideKeyboard(mContext, etKeyword);

		super.onPause();
	}

	// 初始化画面字段
	void initView()
	{
		// 初始化画面title部分
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_wode_tuandui));

		((RelativeLayout) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// 根据关键字搜索
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// A non-empty keyword is filtered; an empty one copies arrMemberItems as is,
					// so this path lists members without the referrer and group rows that
					// performFilter adds.
					if (etKeyword.getText().toString().trim().length() > 0)
					{
						performFilter(etKeyword.getText().toString().trim());
					}
					else
					{
						arrFilteredMemberItems.clear();
						arrFilteredMemberItems.addAll(arrMemberItems);
						setAdapter();
					}
				}
				// Returning false leaves the default IME action handling in place.
				return false;
			}
		});

		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean bFocus)
			{
				if (bFocus)
					setSearchFrameVisible(true);
				else
					setSearchFrameVisible(false);
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Filters on every keystroke, so the list tracks the text without pressing search.
				performFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);
		reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				setSearchFrameVisible(true);
				// Focus and the soft keyboard are requested 500 ms later, after the search frame
				// has been made visible.
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						etKeyword.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 500);
				// Not consuming the touch lets the capsule still receive later events.
				return false;
			}
		});

		lvList = (IndexableListView) findViewById(R.id.lvList);
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Guards against a stale position after the filtered list has been rebuilt.
                if (pos >= 0 && pos < arrFilteredMemberItems.size()) {
                    FriendItem item = arrFilteredMemberItems.get(pos);
                    if (item.userIdx == 0) {
                        // 转到群聊列表画面
                        Intent it = new Intent(mContext, TuanduiQunListActivity.class);
                        startActivity(it);
                    } else {
                        // Clearing the flag and logging the open keeps the "new" badge off after
                        // the next reload, since the handler checks the same log.
                        if(item.isNew ==1){
                        	item.isNew = 0;
                        	DBUtil.addOpenUserLog(mContext, myglobal.user.getUserIdx(), item.userIdx);
                        	adapter.notifyDataSetChanged();
                        }
                        // 转到朋友画面
                        Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
                        it.putExtra("IT_KEY_IDX", item.userIdx);
                        startActivity(it);
                    }
                }
            }
		});

		// Hidden until showWaitingView is called; hideWaitingView runs on every handler message.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);// 数据读取中框
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * 监听通讯录刷新的广播(收到时重新取得好友列表)
	 */
	void initReciever()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		// Any broadcast with this action reloads the list through MyBroadcastReceiver; it is
		// unregistered in onDestroy.
		myIntentFilter.addAction("com.elvorio.wsy.action.ReloadContacts");
		redrawReceiver = new MyBroadcastReceiver();
		registerReceiver(redrawReceiver, myIntentFilter);
	}

	private void setSearchFrameVisible(boolean bFlag)
	{
		if (bFlag)
		{
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		}
		else
		{
			// On focus loss the box collapses back to the capsule only when no keyword is typed,
			// so an active filter stays visible.
			if (etKeyword.getText().toString().trim().length() <= 0)
			{
				reSearchCapsule.setVisibility(View.VISIBLE);
				reSearchFrame.setVisibility(View.GONE);
			}
		}
	}

	private void setAdapter()
	{
		// The adapter reads the activity's filtered list directly, so later calls only need to
		// notify it.
		if (adapter == null)
		{
			adapter = new IndexListAdapter(this);
			lvList.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}

	void initFriendArray()
	{
		// Done before sorting so the list has an adapter even when performFilter finds no rows.
		setAdapter();
		sortArrayByPinyin(arrMemberItems);
		performFilter(etKeyword.getText().toString().trim());
	}

	// 汉字转大写拼音
	String cn2Spell(String chinese)
	{
		// Each character above 128 is replaced by its first pinyin reading in lower case without
		// tone, and characters with no reading are dropped. Other characters are kept, then the
		// whole result is upper-cased; for example "李A" becomes "liA", then "LIA". An empty result
		// becomes "#".
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] > 128)
			{
				try
				{
					String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (sss != null)
					{
						pybf.append(sss[0]);
					}
				}
				catch (BadHanyuPinyinOutputFormatCombination e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				pybf.append(arr[i]);
			}
		}

		// Only a name that produced no characters reaches here, and "#" gives it a first character
		// for headers and sections.
		if ("".equals(pybf.toString().toUpperCase()))
		{
			pybf.append("#");
		}

		return pybf.toString().toUpperCase();
	}

	void performFilter(CharSequence s)
	{
		// Row order is fixed: referrer, group row, then sorted members, and getView relies on this
		// when deciding letter headers.
		arrFilteredMemberItems.clear();
		key = s.toString().trim();

		if (patItem != null && patItem.userIdx != 0)
		{
			// Matching is a plain substring test on title or userName, so case and spelling must
			// match; an empty key keeps every row.
			if (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key))
				arrFilteredMemberItems.add(patItem);
		}

		if (groupItem != null)
		{
			if (key.length() == 0 || groupItem.userName.contains(key))
				arrFilteredMemberItems.add(groupItem);
		}

		for (int i = 0; i < arrMemberItems.size(); i++)
		{
			if (key.length() == 0 || arrMemberItems.get(i).title.contains(key)
					|| arrMemberItems.get(i).userName.contains(key))
				arrFilteredMemberItems.add(arrMemberItems.get(i));
		}

		// With nothing to show, the list is swapped for the empty-state text.
		if (arrFilteredMemberItems.size() == 0)
		{
			findViewById(R.id.lvList).setVisibility(View.GONE);
			findViewById(R.id.tvNotExist).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lvList).setVisibility(View.VISIBLE);
			findViewById(R.id.tvNotExist).setVisibility(View.GONE);
			setAdapter();
		}
	}

	/**
	 * 根据拼音排序
	 * 
	 * @param arrItems
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems)
	{
		// 排序开始
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>()
		{
			// Uses the default locale's Collator, so ordering of the pinyin strings follows that
			// locale's rules.
			private final Collator	collator	= Collator.getInstance();

			public int compare(FriendItem object1, FriendItem object2)
			{
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			default:
				return;
		}
	}

	@Override
	protected void onDestroy()
	{
		/* 取消信息广播 */
		if (redrawReceiver != null)
			unregisterReceiver(redrawReceiver);

		super.onDestroy();
	}

	/**
	 * Reloads quietly (no waiting view) when contacts change elsewhere; it does nothing once
	 * mContext is null.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && intent.getAction() != null)
			{
				// 如果activity被finish了，就不执行画面的显示了
				if (mContext != null)
				{
					if (intent.getAction().equals("com.elvorio.wsy.action.ReloadContacts"))
					{
						// 取得朋友的列表(不出现等待框)
						getFriendList(false);
					}
				}
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder
	{
		RoundedImageView	ivItemIcon	= null;
		LinearLayout		loAlpha		= null;
		TextView			tvAlpha		= null;
		ImageView			ivSelected	= null;
		TextView			tvName		= null;
		ImageView			ivLevel		= null;
		TextView			tvParent	= null;
		TextView			tvNew		= null;
	}

	public class IndexListAdapter extends BaseAdapter implements SectionIndexer
	{
		/**
		 * Index 0, "#", stands for names starting with a digit; indexes 1 to 26 are letters.
		 */
		private String	mSections	= "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private Context	mContext;

		public IndexListAdapter(Context context)
		{
			mContext = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Positions beyond the list return convertView unchanged.
			if (position < arrFilteredMemberItems.size())
			{
				View v = convertView;
				ViewHolder viewHolder;

				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);

					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
					viewHolder.tvNew = (TextView) v.findViewById(R.id.tvNew);

					v.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder) v.getTag();
				}

				FriendItem item = arrFilteredMemberItems.get(position);
				if (item != null)
				{
					// 头像和等级有可能改变
					viewHolder.ivSelected.setVisibility(View.GONE);
					// Shows the title when MyUtil.isValid accepts it, otherwise the user name,
					// matching the choice made for the pinyin spelling.
					viewHolder.tvName.setText((MyUtil.isValid(item.title) ? item.title : item.userName));

					if(MyUtil.isValid(item.patName)){
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（推荐人："+item.patName+"）");						
					}else{
						viewHolder.tvParent.setVisibility(View.GONE);
					}
					
					if(item.isNew == 1){
						viewHolder.tvNew.setVisibility(View.VISIBLE);						
					}else{
						viewHolder.tvNew.setVisibility(View.GONE);
					}

					// The group row and the referrer row are drawn without letter headers; only
					// member rows get one.
					if (item.userIdx == 0)
					{
						viewHolder.loAlpha.setVisibility(View.GONE);
						viewHolder.ivItemIcon.setImageResource(R.drawable.icon_group_contact);
						viewHolder.ivLevel.setVisibility(View.GONE);
					}
					else if (item.isParent == true)
					{
						viewHolder.loAlpha.setVisibility(View.GONE);
						showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivItemIcon, optionsPortrait, 0);
						viewHolder.ivLevel.setVisibility(View.GONE);
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					}
					else
					{
						showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivItemIcon, optionsPortrait, 0);
						viewHolder.ivLevel.setVisibility(View.GONE);

						// 根据英文名设置首字母位置
						if (position == 0)
						{
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						}
						else
						{
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if (prevItem.userIdx == 0 || prevItem.isParent == true)
							{
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							}
							else
							{
								String preName = prevItem.userEnName;
								String curName = item.userEnName;
								if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0))))
								{
									viewHolder.loAlpha.setVisibility(View.VISIBLE);
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								}
								else
									viewHolder.loAlpha.setVisibility(View.GONE);
							}
						}

						// ivLevel is hidden just above, so this image choice is not visible.
						if (patItem != null && patItem.userIdx == item.userIdx)
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
						else
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
				convertView = v;
			}
			return convertView;
		}

		public int getCount()
		{
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position)
		{
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public void free()
		{
			// Empties the shared filtered list itself, so the activity's list is cleared too.
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}

		public int getPositionForSection(int section)
		{
			int count = getCount();

			// Searches from the tapped section downward and returns the first row whose spelling
			// starts with that section's letter. For example, tapping "C" with no C names but some
			// B names returns the first B row. Returns 0 when nothing matches.
			for (int i = section; i >= 0; i--)
			{
				for (int j = 0; j < count; j++)
				{
					String name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0)
					{
						// Section "#" matches names whose first character matches a digit 0 to 9.
						for (int k = 0; k <= 9; k++)
						{
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					}
					else
					{
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		public int getSectionForPosition(int position)
		{
			return 0;
		}

		/**
		 * Builds one single-character label per entry of mSections, so the index bar shows 27
		 * labels.
		 */
		public Object[] getSections()
		{
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}
	}

	/**
	 * 取得好友列表
	 */
	private void getFriendList(boolean ifShow)
	{
		// The request code 41 passed below is what the handler switches on; the stored
		// "wsy_getui_cid" preference is sent with the user token.
		CallUtils.getFriendList uc = RetrofitUtils.createApi(mContext, CallUtils.getFriendList.class);
		RetrofitUtils.Request(mContext, 41,
				uc.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);

		// The waiting view appears only for user-visible loads; the handler hides it when the
		// reply arrives.
		if (ifShow)
			showWaitingView();
	}

}
