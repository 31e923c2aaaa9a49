/*
 * Shows the signed-in user's conversation list, read from a local database, under a fixed header
 * row that summarizes platform messages. onCreate builds the views, wires the list listeners,
 * registers a broadcast receiver and loads the first page. Pull-to-refresh reloads from the start,
 * and load-more appends pages keyed by the last row's msgDate. The inherited thread flag keeps
 * loads and deletes from overlapping. Broadcasts can reload the list, rename group rows, redraw or
 * replace the header summary, or open the platform screen, and the inner adapter renders arrItems
 * as rows.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;

public class xiaoxiActivity extends MyBaseActivity2 implements PullToRefreshSwipeMenuListView.IXListViewListener{
    /**
     * Swipe-menu list with pull-to-refresh. Its second row is the platform header added in
     * initView, and the conversation rows follow it.
     */
    PullToRefreshSwipeMenuListView lvList;
    
    /**
     * True when the last read returned a full page of 20 rows, so onLoadMore may fetch another
     * page.
     */
    boolean isMore = false;
    /**
     * Conversation rows shown by the adapter, in the order the database returns them. Paging takes
     * the msgDate of the last element as its cursor.
     */
    public ArrayList<NewsItem> arrItems = new ArrayList<NewsItem>();
	MyListAdapter adapter = null;
	private Handler mHandler = new Handler();
	int sel_position = 0;
	MyBroadcastReceiver redrawReceiver;
	/**
	 * Views inside the platform header: unread badge, last message time and last message preview.
	 */
	TextView tvPTCount = null, tvPtDate = null, tvPtDesc = null;
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext != null && state != 1) {
				try {
					// the parsed result is not used
					JSON.parseObject(response);
				}
				catch (Exception e) {
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaoxi);
        initView();
        initListViewListener();
        initReciever();
        RefreshData();
    }

	/**
	 * Hides the progress overlay, sets up the title bar and search button, and inflates the
	 * platform header. It fills the header once from global state, so tvPTCount and the other
	 * header views exist before any later call to setPtNewsCnt or setPtNewsData.
	 */
	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.tab_xiaoxi));
		((RelativeLayout) findViewById(R.id.btnBack)).setVisibility(View.INVISIBLE);
		((RelativeLayout) findViewById(R.id.llSearch)).setOnClickListener(this);
		
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
		View vHead = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_xiaoxi_header, null);
		lvList.addHeaderView(vHead);
		tvPTCount = ((TextView)vHead.findViewById(R.id.tvPtBadge));
		tvPtDate = ((TextView)vHead.findViewById(R.id.tvPtDate));
		tvPtDesc = ((TextView)vHead.findViewById(R.id.tvPtDesc));
		setPtNewsCnt();
		setPtNewsData(null);
	}
	
	/**
	 * Listens for five app actions, all handled by MyBroadcastReceiver. On Android 13 and later
	 * the receiver is registered as not exported, so only broadcasts from inside the app reach it.
	 */
	void initReciever() {
	    IntentFilter myIntentFilter = new IntentFilter();
	    myIntentFilter.addAction("com.elvorio.wsy.action.RedrawMessageCount");
	    myIntentFilter.addAction("com.elvorio.wsy.action.ChangeGroupInfo");
	    myIntentFilter.addAction("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
	    myIntentFilter.addAction("com.elvorio.wsy.action.ShowPingtai");
	    myIntentFilter.addAction("com.elvorio.wsy.action.NewPingtaiMessage");
	    redrawReceiver = new MyBroadcastReceiver();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	        registerReceiver(redrawReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
	    else
	        registerReceiver(redrawReceiver, myIntentFilter);
	}
	
	/**
	 * Gives each row a delete swipe menu and routes row taps. It then attaches the adapter,
	 * turning pull-to-refresh on and load-more off.
	 */
	void initListViewListener() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The adapter reports only view type 0, so every row gets the single delete button
				// from createMenu1.
				switch(menu.getViewType()){
				case 0:
					createMenu1(menu);
					break;
				}
			}
		};
		// set creator
		lvList.setMenuCreator(creator);
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				NewsItem item;
				
				switch (index) {
				case 0:
					// Guards the index, and skips the delete while a load holds the thread flag so
					// the list is not changed mid-load.
					if(position < 0 || position >= arrItems.size())
					    break;
					if(getThread_flag())
					    break;
					item = arrItems.get(position);
					// Removes the conversation from the database first, then from the in-memory
					// list, so the next RefreshData does not bring it back.
					DBUtil.delNews(mContext, item);
					arrItems.remove(item);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		});

		lvList.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
		
		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                
                return false;
            }
        });
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 1 is the platform header. Other positions are shifted by two, so
				// position 2 maps to arrItems index 0, and position 0 becomes negative and is
				// ignored.
				if(pos == 1) {
					gotoPingtai();
				}
				else {
					pos -= 2;
					if(pos >= 0 && pos < arrItems.size()) {
						NewsItem item = arrItems.get(pos);
						gotoChatting(item);
					}
				}
			}
		});

		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);
		// open the pull refresh
		lvList.setPullRefreshEnable(true);
		// open the load more
		lvList.setPullLoadEnable(false);
		// set the listen
		lvList.setXListViewListener(this);
		
	}
	
	/**
	 * Builds a single red "delete" button, 95 dp wide converted to pixels, which the menu click
	 * handler treats as index 0.
	 */
	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem item1;

		// "删除" 按钮
		item1 = new SwipeMenuItem(getApplicationContext());
		item1.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
		item1.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		item1.setTitle(getString(R.string.label_shanchu));
		item1.setTitleSize(15);
		item1.setTitleColor(Color.WHITE);
		menu.addMenuItem(item1);
	}

	private void createMenu2(SwipeMenu menu) {
		SwipeMenuItem item1;

		// "保存到通讯录" 按钮
		item1 = new SwipeMenuItem(getApplicationContext());
		item1.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
		item1.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		item1.setTitle(getString(R.string.label_baocundao_tongxunlu));
		item1.setTitleSize(15);
		item1.setTitleColor(Color.WHITE);
		menu.addMenuItem(item1);
		
		// "删除" 按钮
		item1 = new SwipeMenuItem(getApplicationContext());
		item1.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
		item1.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		item1.setTitle(getString(R.string.label_shanchu));
		item1.setTitleSize(15);
		item1.setTitleColor(Color.WHITE);
		menu.addMenuItem(item1);
	}
	
	/**
	 * Shows the global platform unread count on the header badge. Zero hides it, and counts above
	 * 99 are capped, so 150 is shown as "99+".
	 */
	private void setPtNewsCnt() {
		if(myglobal.pingtaiNewCount == 0) {
			tvPTCount.setVisibility(View.GONE);
		}
		else {
			tvPTCount.setVisibility(View.VISIBLE);
			if(myglobal.pingtaiNewCount <= 99)
				tvPTCount.setText("" + myglobal.pingtaiNewCount);
			else
				tvPTCount.setText("99+");
		}
	}
	
	/**
	 * Fills the header's time and preview. A null argument means the latest platform message is
	 * rebuilt from content stored for the current user. If nothing is stored, a default
	 * PlatformMsgItem is shown.
	 */
	private void setPtNewsData(PlatformMsgItem msgItem) {
		try {
			if(msgItem == null) {
				msgItem = new PlatformMsgItem();
				String ptContent = UtilsMe.getPinTaiMsgContent(mContext, myglobal.user.getUserIdx());
	            if(!MyUtil.isEmpty(ptContent)) {
	            	msgItem.setPropertys(JSON.parseObject(ptContent), myglobal.user.getUserIdx());
	            }
			}
            tvPtDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(msgItem.msgDate)));
            
            String message = "";
            // Text messages show their content, and other media types show a bracketed tag
            // instead.
            if(msgItem.fileType == 0)		// 纯文字
            	message = msgItem.content;
            else if(msgItem.fileType == 1)		// 纯图片
            	message = "【图片】";
            else if(msgItem.fileType == 2) {		// 语音
            	message = "【语音】";
            }
            else if(msgItem.fileType == 3)		// 视频
            	message = "【视频】";
            else if(msgItem.fileType == 4) {		// 位置
            	message = "【位置】";
            }
            else if(msgItem.fileType == 5)		// 评价
            	message = "【评价】";
            else if(msgItem.fileType == 10) {	// 图文
            	// For type 10 the content is a JSON array, and the preview uses the title of its
            	// first element.
            	JSONArray jsMyItemArray = JSON.parseArray(msgItem.content);
            	message = "【图文】" + ((JSONObject)jsMyItemArray.get(0)).getString("title");
            }
            tvPtDesc.setText(message);
		}
		catch (Exception e) {
			// Any parse or lookup failure is only printed. Header fields set before the failure
			// keep their new values, and the others keep their old ones.
			e.printStackTrace();
		}
	}
	
	@Override 
	protected void onResume() { 
		// Refreshes the header each time the screen returns, since counts and the last platform
		// message may have changed while away.
		super.onResume(); 
		setPtNewsCnt();
		setPtNewsData(null);
		
		// After 500 ms the rows are redrawn, but only if no load is running and the list has rows.
		new Handler().postDelayed(new Runnable(){    
	            public void run() {    
	            	if(!getThread_flag()) {
	            		if(adapter != null)
		            		if(arrItems.size() > 0)
		            			adapter.notifyDataSetChanged();
	            	}
	            }    
	     }, 500);   
	}
	

	@Override 
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.llSearch:
			Intent it1 = new Intent(mContext, xiaoxiSearchActivity.class);
        	startActivity(it1);
			break;
		}
	}
	
	/**
	 * Reloads the first page from the database (null date cursor). Reading 20 rows sets isMore to
	 * true, while 19 or fewer set it to false. It then clears the thread flag, records the refresh
	 * time and closes both list indicators.
	 */
	public void RefreshData() {
		arrItems.clear();
		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx(), null, "");
		arrItems.addAll(array);
		if(array.size() < 20)
			isMore = false;
		else
			isMore = true;
		
		setThread_flag(false);
		setRefreshTime(); // 下拉刷新会用到
		stopRefresh();
		stopLoadMore();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends the page that follows the last row's msgDate. Holding the thread flag during the
	 * read blocks refreshes and deletes. An empty result ends paging and leaves the list
	 * unchanged.
	 */
	void getMoreNews() {
		setThread_flag(true);
		String lastDate = "";
		if(arrItems.size() > 0)
			lastDate = arrItems.get(arrItems.size() - 1).msgDate;
		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx(), lastDate, "");
		if(array.size() > 0) {
			arrItems.addAll(array);
			if(array.size() < 20)
				isMore = false;
			else
				isMore = true;
			adapter.notifyDataSetChanged();
		}
		else
			isMore = false;
		stopLoadMore();
		setThread_flag(false);
	}
	
    void gotoChatting(NewsItem item) {
        Intent it = new Intent(mContext, chattingActivity.class);
        // The selected row is passed whole as an extra, so NewsItem must be serializable or
        // parcelable for the intent.
        it.putExtra("sel_item", item);
        startActivity(it);
    }
    
    private void gotoPingtai() {
        Intent it = new Intent(mContext, pingtaiActivity.class);
        // Sets the global tab flag before the platform screen starts.
        myglobal.pingtaiTab = true;
        startActivity(it);
    }
	
	@Override
	protected void onDestroy() {
	    // Unregisters before the base teardown so the receiver cannot run against a destroyed
	    // activity.
	    if(redrawReceiver != null)
	        unregisterReceiver(redrawReceiver);
	    
	    super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On key-down the back key returns false without reaching the base class, while all other
		// keys go through the base handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 刷新liseview的头的显示时间
	 */
	void setRefreshTime() {
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
		RefreshTime.setRefreshTime(getApplicationContext(), df.format(new Date()));
	}

	/**
	 * Shows the stored refresh time on the list header, then closes the pull-to-refresh indicator.
	 */
	private void stopRefresh() {
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	private void stopLoadMore() {
		lvList.stopLoadMore();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
        // While a load holds the thread flag, the pull indicator is closed without reloading.
        // Otherwise both the list and the platform header are rebuilt.
        if(!getThread_flag()) {
            RefreshData();
            setPtNewsCnt();
            setPtNewsData(null);
        }
        else
            stopRefresh();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
        // Fetches the next page only when no load is running and the previous page was full.
        // Otherwise it just closes the load-more indicator.
        if(!getThread_flag() && isMore)
            getMoreNews();
        else
            stopLoadMore();
	}

	
	/**
	 * Runs on the main thread for the actions registered in initReciever, and does nothing once
	 * the activity's context is gone.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        String groupName;
	        int isGroup;
	        long groupIdx;
	        
	        if(intent == null)
	            return;
	        
	        if(intent.getAction() == null)
	            return;
	        
	        if(mContext == null)
	            return;
	        
	        if(intent.getAction().equals("com.elvorio.wsy.action.RedrawMessageCount")) {
	        	RefreshData();
	        }
	        else if(intent.getAction().equals("com.elvorio.wsy.action.ChangeGroupInfo")) {
	            groupName = intent.getStringExtra("groupName");
	            // Missing extras default to 0. Every row whose group flag and target index both
	            // match is renamed, so duplicate entries all change.
	            groupIdx = intent.getLongExtra("groupIdx", 0);
	            isGroup = intent.getIntExtra("isGroup", 0);
	            for(int i=0; i<arrItems.size(); i++) {
	                NewsItem item = arrItems.get(i);
	                if(item.isGroup == isGroup && item.targetIdx == groupIdx) {
	                    item.name = groupName;
	                }
                }
	            
	            adapter.notifyDataSetChanged();
	        }
	        else if(intent.getAction().equals("com.elvorio.wsy.action.RedrawPingtaiMessageCount")) {
	        	setPtNewsCnt();
	        }
	        else if(intent.getAction().equals("com.elvorio.wsy.action.ShowPingtai")) {
	        	gotoPingtai();
	        }
	        else if(intent.getAction().equals("com.elvorio.wsy.action.NewPingtaiMessage")) {
	        	// A new platform message replaces the header preview directly, without a database
	        	// read.
	        	PlatformMsgItem msgItem = (PlatformMsgItem)intent.getSerializableExtra("msgItem");
	        	if(msgItem != null) {
	        		setPtNewsData(msgItem);
	        	}
	        }
	    }

	}
	
	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		ImageView ivTouxiangBadge = null;
		TextView tvItemName = null;
		TextView tvItemDesc = null;
		TextView tvItemDate = null;
		TextView tvItemBadge = null;
	}
	
	/*****************************************************/
	
	public class MyListAdapter extends BaseAdapter {
		Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public NewsItem getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// One view type, 0, which keeps every row on the same swipe menu layout.
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			// New rows are inflated and their holder is stored as the view tag. Recycled rows
			// reuse that tag.
			if (v == null) {
				v = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_xiaoxi, null);
				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.ivTouxiangBadge = (ImageView) v.findViewById(R.id.ivTouxiangBadge);
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
				viewHolder.tvItemDesc = (TextView) v.findViewById(R.id.tvItemDesc);
				viewHolder.tvItemDate = (TextView) v.findViewById(R.id.tvItemDate);
				viewHolder.tvItemBadge = (TextView) v.findViewById(R.id.tvItemBadge);
				
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			NewsItem item = arrItems.get(position);
			if (item != null) {
				try {
				    String strImgUrl = "";
				    // One-to-one chats (isGroup 0) use the user avatar, and other rows use the
				    // group avatar for their chat type.
				    if(item.isGroup == 0)
				        strImgUrl = UtilsMe.getUserImg(item.targetIdx, false);
                    else
                        strImgUrl = UtilsMe.getGroupImg(item.targetIdx, item.chatType, false);
				    ((UIBaseActivity)mContext).showImageByLoader(strImgUrl, viewHolder.ivItemIcon,
							((UIBaseActivity) mContext).optionsPortrait, 0);
				}
				catch (Exception e) {
                    // An image failure is only printed, so the rest of the row is still filled.
                    e.printStackTrace();
                }
				
				// The avatar badge appears only on group rows with chatType 0.
				if(item.isGroup == 1 && item.chatType == 0)
				    // 显示头像角标
                    viewHolder.ivTouxiangBadge.setVisibility(View.VISIBLE);
                else
                    viewHolder.ivTouxiangBadge.setVisibility(View.GONE);
                
                // For one-to-one chats a non-empty friend remark is shown instead of the name.
                if(item.isGroup == 0) {
                    if(Utils.isEmpty(item.friendComment))
                        viewHolder.tvItemName.setText(item.name);
                    else
                        viewHolder.tvItemName.setText(item.friendComment);
                }
                else
                    viewHolder.tvItemName.setText(item.name);

				// File types 1 to 4 show a bracketed label. Any other type, including text, shows
				// the content with emoticons sized to the description's text size.
				if(item.fileType == 1)
					viewHolder.tvItemDesc.setText("[" + getString(R.string.label_tupian) + "]");
				else if(item.fileType == 2)
					viewHolder.tvItemDesc.setText("[" + getString(R.string.label_yinpin) + "]");
				else if(item.fileType == 3)
					viewHolder.tvItemDesc.setText("[" + getString(R.string.label_shipin) + "]");
				else if(item.fileType == 4)
					viewHolder.tvItemDesc.setText("[" + getString(R.string.label_weizhi) + "]");
				else
				    viewHolder.tvItemDesc.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvItemDesc.getTextSize()), TextView.BufferType.SPANNABLE);

				viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
				// Unread counts above 99 show "99+". The badge is red for one-to-one chats and
				// green for groups, and hidden at zero.
				if(item.msgCount > 0) {
					viewHolder.tvItemBadge.setVisibility(View.VISIBLE);
					viewHolder.tvItemBadge.setText(item.msgCount > 99 ? "99+" : "" + item.msgCount);
					if(item.isGroup == 0)
					    viewHolder.tvItemBadge.setBackgroundResource(R.drawable.circle_red);
					else
					    viewHolder.tvItemBadge.setBackgroundResource(R.drawable.circle_green);
				}
				else
					viewHolder.tvItemBadge.setVisibility(View.GONE);
			}

			return v;
		}
	}	// class
}
