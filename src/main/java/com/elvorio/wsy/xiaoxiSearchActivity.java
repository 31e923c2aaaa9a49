/*
 * Searches the locally stored conversation list by keyword and shows the matches in a
 * pull-to-refresh list whose rows swipe open a delete button. Each edit to the keyword box calls
 * RefreshData, which clears arrItems, refills it from DBUtil.readNewsList and switches between the
 * list and the not-found text. Deleting a row removes it from the database and from arrItems, then
 * broadcasts the redraw action; this activity's own receiver catches that broadcast and calls
 * RefreshData again. getMoreNews appends rows after the last item's msgDate, and the thread flag
 * it sets makes deletes and pull-to-refresh skip their work while it runs.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.CustEditTextWithDelete;

// 会话
public class xiaoxiSearchActivity extends MyBaseActivity implements PullToRefreshSwipeMenuListView.IXListViewListener {
	CustEditTextWithDelete etKeyword;
	PullToRefreshSwipeMenuListView lvList;
	TextView tvNotExist;
	
	/**
	 * Set only by a read: true when that read returned 20 or more rows, false when it returned
	 * fewer or the keyword was empty.
	 */
	boolean isMore = false;	// 是否还有更多数据
	public ArrayList<NewsItem> arrItems = new ArrayList<NewsItem>();
	MyListAdapter adapter = null;
	String keyword = "";
	
	MyBroadcastReceiver	 redrawReceiver;
	
	private Handler mHandler = new Handler();
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			
			if (mContext != null && state != 1) {
				try {
					JSON.parseObject(response);
				} catch (Exception e) {
				}
			}
		}
	};
  
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xiaoxi_search);
        
        // Order matters: initListViewListener creates the adapter, and RefreshData calls
        // adapter.notifyDataSetChanged, so RefreshData must come after it. With the starting empty
        // keyword, this first call reads nothing and hides both the list and the not-found text.
        initView();
		initListViewListener();
		initEditTextListener();
        initReciever();
        
        RefreshData();
        
        // Focus and the soft keyboard are requested 500 ms after onCreate returns rather than
        // inside it.
        mHandler.postDelayed(new Runnable() {
			public void run() {
				etKeyword.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
			}
      	  }, 500);
	}
	
	@Override
    protected void onPause() {
		// The keyboard is hidden before the activity leaves the foreground so it does not stay up
		// over the next screen.
		Utils.hideKeyboard(mContext, etKeyword);
    	super.onPause();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	
	void initView() {
    	waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.tvCancel)).setOnClickListener(this);
		
		etKeyword = (CustEditTextWithDelete)findViewById(R.id.etKeyword);
		lvList = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);
		tvNotExist = (TextView)findViewById(R.id.tvNotExist);
    }
	
    /**
     * Listens for the same action that the delete path sends, so a delete here or a broadcast from
     * elsewhere reruns the search; the receiver is unregistered in onDestroy.
     */
    void initReciever() { 
    	IntentFilter myIntentFilter = new IntentFilter();
	    myIntentFilter.addAction("com.elvorio.wsy.action.RedrawMessageCount");

	    redrawReceiver = new MyBroadcastReceiver();	    
	    registerReceiver(redrawReceiver, myIntentFilter);
    }
	
	void initListViewListener() {
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create different menus depending on the view type
				switch (menu.getViewType()) {
				// The adapter reports only view type 0, so every row gets the single delete button
				// built by createMenu1.
				case 0:
					createMenu1(menu);
					break;
				default:
				}
			}
		};
		
		// step 2. set MenuCreator
		lvList.setMenuCreator(creator);

		// step 3. listener item click event
		lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the delete button, the only item createMenu1 adds.
				switch (index) {
				case 0:
					// delete
					if (position >= 0 && position < arrItems.size()) {
						// While getMoreNews holds the thread flag, the swipe does nothing and the
						// row stays.
						if (getThread_flag() == false) {
							NewsItem item = arrItems.get(position);
	
							DBUtil.delNews(mContext, item);
		
							arrItems.remove(item);
							adapter.notifyDataSetChanged();
							
							// The broadcast reaches this activity's MyBroadcastReceiver, which
							// rereads the search from the database, and any other receiver
							// registered for the action.
							Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
							mContext.sendBroadcast(it);
						}
					}
					break;
				}
			}
		});

		// step 4. listener swipe event
		lvList.setOnSwipeListener(new PullToRefreshSwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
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
				// Row positions reported by the list are one higher than arrItems indexes: pos 1
				// maps to arrItems[0], and pos 0 gives -1 and is ignored.
				int realpos = pos - 1; 
				
			    if (realpos >= 0 && realpos < arrItems.size()) {
			    	NewsItem item = arrItems.get(realpos);
			    	
			    	gotoChatting(item);
			    }
			}
      	});	
		
		adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);

		lvList.setPullRefreshEnable(true);	// 下拉刷新控制
		// Pull-up loading starts disabled; isMore and onLoadMore only decide what happens when a
		// load-more request arrives.
		lvList.setPullLoadEnable(false);		// 上拉更多控制
		lvList.setXListViewListener(this);
	}
	
	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		// The 95 dip width is converted to pixels for the current screen density.
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle(getString(R.string.label_shanchu));
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}
	
	/**
	 * Builds two buttons in order, the grey save button at index 0 and the red delete button at
	 * index 1; the menu creator above never calls it.
	 */
	private void createMenu2(SwipeMenu menu) {
		SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
		openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
		openItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		openItem.setTitle(getString(R.string.label_baocundao_tongxunlu));
		openItem.setTitleSize(15);
		openItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(openItem);

		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle(getString(R.string.label_shanchu));
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}
	
	void initEditTextListener() {
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke, including deletions, runs a full database search through
				// performFilter.
				performFilter(s);
			}
		  
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		  
			}
		  
			@Override
			public void afterTextChanged(Editable s) {
		  
			}
		});
	}
	
	void performFilter(CharSequence s) {
		// An empty string after clearing the box makes RefreshData skip the database and hide
		// everything.
		keyword = s.toString();
		
		RefreshData();
	}
    
    @Override
	public void onClick(View v) {
		switch(v.getId())
        {
        	// The keyword, the list and the keyboard are cleared before finish so nothing is left
        	// showing as the screen closes.
        	case R.id.tvCancel:                
                keyword = "";
				arrItems.clear();
				adapter.notifyDataSetChanged();

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                this.finish();
                break;
                
        }
	}
	
    /**
     * Example: keyword "ab" returning 25 rows gives isMore true; 7 rows gives false. A non-empty
     * keyword with 0 rows shows tvNotExist; an empty keyword hides both views without reading the
     * database.
     */
    void RefreshData() {
    	arrItems.clear();
    	
    	if (MyUtil.isEmpty(keyword) == false) {
	    	ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx(), null, keyword);    		
	    	arrItems.addAll(array);
	    	
	    	if (array.size() < 20)
	    		isMore = false;
	        else
	    		isMore = true;
    	}
    	else
    		isMore = false;
    	
    	if (arrItems.size() > 0) {
    		lvList.setVisibility(View.VISIBLE);
    		tvNotExist.setVisibility(View.GONE);
    	}
    	else {
    		if (MyUtil.isEmpty(keyword) == false)
    			tvNotExist.setVisibility(View.VISIBLE);
    		else
    			tvNotExist.setVisibility(View.GONE);
    		lvList.setVisibility(View.GONE);
    	}
    	
    	// Clears the thread flag and stops both indicators, so any pull gesture in progress
    	// finishes with the stored refresh time.
    	setThread_flag(false);
		setRefreshTime();
    	stopRefresh();
    	stopLoadMore();
    	
    	adapter.notifyDataSetChanged();
	}

    /**
     * Uses the last row's msgDate as the paging cursor; with an empty list the cursor is the empty
     * string. The thread flag stays set until the read and append finish.
     */
    void getMoreNews() {
      	setThread_flag(true);
  		
  		String lastDate = "";
  		if (arrItems.size() > 0) {
  			lastDate = arrItems.get(arrItems.size() - 1).msgDate;
  		}
  		
  		ArrayList<NewsItem> array = DBUtil.readNewsList(mContext, myglobal.user.getUserIdx(), lastDate, keyword);
  		// An empty batch leaves the list unchanged and ends paging by setting isMore false.
  		if (array.size() > 0) {
  			arrItems.addAll(array);
  			
  			if (array.size() < 20)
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
		// The whole NewsItem is passed as an extra, so its type must be Serializable or Parcelable
		// for this putExtra call to compile.
		it.putExtra("sel_item", item);
		startActivity(it);
	}
    
    public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or action is ignored, and so is any broadcast that arrives once
			// mContext is null.
			if (intent != null && intent.getAction() != null && mContext != null) {
				if (intent.getAction().equals("com.elvorio.wsy.action.RedrawMessageCount")) {
					RefreshData();
				}
			}
		}
    }
    
	@Override
    protected void onDestroy() {
        unregisterReceiver(redrawReceiver);
       
        super.onDestroy();
    }
	
	////////////////////////////////////////////////////////////////////////////
	// 下拉刷新、上拉更多
	
	void setRefreshTime()
	{
        // refresh lv time
        SimpleDateFormat df=new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        // Stores the current time as month-day hour:minute:second in the default locale;
        // stopRefresh reads this value back.
        RefreshTime.setRefreshTime(getApplicationContext(), df.format(new Date()));
    }
    
    private void stopRefresh()
    {
    	// Shows the stored time on the list header before the refresh indicator is stopped.
    	lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
        lvList.stopRefresh();
    }
    
    private void stopLoadMore()
    {
    	lvList.stopLoadMore();
    }
	
	public void onRefresh()
	{
		// A refresh requested while getMoreNews holds the flag only stops the indicator and leaves
		// the data as it is.
		if (getThread_flag() == false)
			RefreshData();
		else
			stopRefresh();
	}

	public void onLoadMore()
	{
		// More rows are read only when no load is running and the last read returned a full batch;
		// otherwise the indicator is just stopped.
		if (getThread_flag() == false) {
			if (isMore)
				getMoreNews();
			else
				stopLoadMore();
		}
		else
			stopLoadMore();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		TextView tvItemDesc = null;
		TextView tvItemDate = null;
		TextView tvItemBadge = null;
	}

	/**
	 * Reads the activity's arrItems directly rather than keeping a copy, so every change to that
	 * list must be followed by notifyDataSetChanged.
	 */
	public class MyListAdapter extends BaseAdapter {
		Context mContext;
		
		public MyListAdapter(Context ctx) {
			mContext=ctx;
		}

		public int getCount() {
			return arrItems.size();
		}

		public NewsItem getItem(int position) {
			return arrItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * A recycled convertView keeps its ViewHolder in its tag, which saves repeated
		 * findViewById lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ViewHolder viewHolder;
			if (view==null) {
				LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.list_item_xiaoxi, null);
				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView)view.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView)view.findViewById(R.id.tvItemName);
				viewHolder.tvItemDesc = (TextView)view.findViewById(R.id.tvItemDesc);
				viewHolder.tvItemDate = (TextView)view.findViewById(R.id.tvItemDate);
				viewHolder.tvItemBadge = (TextView)view.findViewById(R.id.tvItemBadge);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}

			NewsItem item = arrItems.get(position);
			if (item != null) {
				String strImgUrl = "";
				// isGroup 0 selects a user portrait by targetIdx; any other value selects a group
				// image that also depends on chatType.
				if (item.isGroup == 0)
					strImgUrl = UtilsMe.getUserImg(item.targetIdx, false);
				else
					strImgUrl = UtilsMe.getGroupImg(item.targetIdx, item.chatType, false);
					
	            showImageByLoader(strImgUrl, viewHolder.ivItemIcon, optionsPortrait, 0);
	            
	            viewHolder.tvItemName.setText(item.name);
	            
	            // fileType 1 to 4 show fixed labels; any other value shows the message content
	            // with emoticons rendered at the description's text size.
	            if (item.fileType == 1)
		            viewHolder.tvItemDesc.setText("[图片]");
	            else if (item.fileType == 2)
		            viewHolder.tvItemDesc.setText("[音频]");
	            else if (item.fileType == 3)
		            viewHolder.tvItemDesc.setText("[视频]");
	            else if (item.fileType == 4)
		            viewHolder.tvItemDesc.setText("[位置]");
	            else
	            	viewHolder.tvItemDesc.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvItemDesc.getTextSize()), TextView.BufferType.SPANNABLE);

		        viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
		        
		        // The badge is set to GONE explicitly when msgCount is 0 or less, because a
		        // recycled row may still show a badge from an earlier item; a red circle marks
		        // single chats and a green circle marks group chats.
		        if (item.msgCount > 0) {
		        	viewHolder.tvItemBadge.setVisibility(View.VISIBLE);
		            viewHolder.tvItemBadge.setText("" + item.msgCount);
		            
		            if (item.isGroup == 0)
		            	viewHolder.tvItemBadge.setBackgroundResource(R.drawable.circle_red);
		            else
		            	viewHolder.tvItemBadge.setBackgroundResource(R.drawable.circle_green);
		        }
		        else
		        	viewHolder.tvItemBadge.setVisibility(View.GONE);
			}

			return view;
		}
	}

}
