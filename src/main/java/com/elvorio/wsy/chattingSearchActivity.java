/*
 * Searches the stored messages of one chat conversation for a typed keyword and lists the matches
 * in a pull-to-refresh list, adding further pages as the user scrolls near the end. The
 * conversation comes from the "sel_item" intent extra, and its group flag, target and chat type go
 * into every query and row. Pressing the keyboard's search action stores the trimmed keyword and
 * calls RefreshData, which reads the first page from DBUtil.readMessageList. getMoreNews then
 * continues from the msgIdx of the last loaded row. isMore and the thread flag decide when paging
 * may run, and the adapter reads arrItems directly.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.NetConfiguration;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.CustEditTextWithDelete;

public class chattingSearchActivity extends MyBaseActivity2  {
	/**
	 * Set to true only when the last read returned 20 or more rows; the scroll listener asks for
	 * more only while it is set.
	 */
	boolean isMore = false;
	NewsItem sel_item;
	
	CustEditTextWithDelete etKeyword;
	
	PullToRefreshListView lvList;
	ListView actualListView;
	public ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
	MyListAdapter adapter = null;
	/**
	 * Empty means no search, and RefreshData then leaves the list empty.
	 */
	String keyword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_search);
		
		sel_item = getIntent().getParcelableExtra("sel_item"); 
		
		initView();
		initListViewListener();
		initEditTextListener();
		
		// The keyword is still empty here, so this only clears the list and ends the refresh
		// indicator, and the screen opens with no results.
		RefreshData();

		//Open Keyboard
		new Handler().postDelayed(new Runnable(){
		      public void run() {
		     
		        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		        // SHOW_IMPLICIT is only a hint, so the system may decline to show the keyboard.
		        mgr.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
		      }}, 500);
	}

	@Override
	protected void onPause() {
		//Close Keyboard
		Utils.hideKeyboard(mContext, etKeyword);
		
		super.onPause();
	}
	
	void initView() {		
		TextView tvTitle = (TextView) findViewById(R.id.tvCancel);
		tvTitle.setOnClickListener(this);
		
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	void initListViewListener() {
		//スクロールの状態が変化する際に呼び出される(固定)
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 状態変化では何もしない
			switch (scrollState)
			{
			//スクロール中ではない
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			//ユーザの指が画面に触れたままスクロール中
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			//指を離した後の慣性スクロール中
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:                        
			}
		}
		//スクロール中に呼び出される(固定)
		@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			//スクロールが最下部に到達したことを検知
			if (totalItemCount > 0 ) {
				// Loads more once fewer than three rows remain below the last visible one, e.g.
				// first 15, visible 5, total 22 gives 15 + 5 + 3 = 23 > 22, with 2 rows left; the
				// thread flag keeps a second load from starting while one is running.
				if(firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore == true && getThread_flag() == false) {
					getMoreNews();
				}
			}
		}
		});
		
	      // リストビューのスクロール更新時にイベント発生
	      lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
	         @Override
	         public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	        	 if (getThread_flag() == false) {
	        		 RefreshData();
	        	 }
	        	 else {
	        		 // A pull during a load only ends the refresh spinner and does not start a
	        		 // second read.
	        		 MyUtil.postRefreshComplete(lvList);
	        	 }
	         }
	      });	
	      
	      actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	   	  @Override
	   	  public void onItemClick(AdapterView<?> parent,
				View view, int pos, long id) {
	
	   		  // The inner ListView's positions are one ahead of arrItems, for the refresh header
	   		  // row placed before the data.
	   		  int index = pos - 1;
	   		  if(index >=0 && index < arrItems.size()){
	   			  // 項目を押しても何も反応しない
	   			  MessageItem sel_item = arrItems.get(index);
	   		  }
	   	  }});	
		      
	      adapter = new MyListAdapter(mContext);
	      actualListView.setAdapter(adapter);		
	}	
	
	void initEditTextListener() {
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	
        			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        			performFilter();
        			
                    handled = true;
                }
                return handled;
            }
        });		
		
	}
	
	void performFilter() {
		// Trimming turns a blank entry into an empty keyword, so searching with only spaces clears
		// the results.
		keyword = etKeyword.getText().toString().trim();
		RefreshData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancel:
			{
				// The search state and list are cleared before the activity finishes.
				keyword = "";
				arrItems.clear();
				adapter.notifyDataSetChanged();
				
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    			finish();
    			
			}
			break;
		}
	}
	
	void RefreshData() {
		
		// Clearing first makes a new search replace the old results rather than append to them.
		arrItems.clear();
		
		if (! MyUtil.isEmpty(keyword)) {
			// Offset 0 reads from the start; a result of 20 or more rows counts as a full page, so
			// more may follow.
			ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, 0, keyword, sel_item.chatType);
			arrItems.addAll(array);		
			
			if (array.size() < 20) {
				isMore = false;
			}
			else {
				isMore = true;
			}			
		}
		else {
			isMore = false;			
		}
		
		// Runs even when nothing was read, so a pull-to-refresh on an empty keyword still ends its
		// spinner.
		MyUtil.postRefreshComplete(lvList);
		adapter.notifyDataSetChanged();
	}
	
	void getMoreNews() {
		setThread_flag(true);
		long lastIdx = 0;
		
		if (arrItems.size() > 0) {
			// The last row's msgIdx is the cursor the next read continues from; with an empty list
			// it stays 0, the same as a first-page read.
			lastIdx = arrItems.get(arrItems.size() - 1).msgIdx;
		}
		
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, lastIdx, keyword, sel_item.chatType);
		// An empty page stops paging and leaves the list as it is, without a redraw.
		if (array.size() > 0) {
			arrItems.addAll(array);		
			
			if (array.size() < 20) {
				isMore = false;
			}
			else {
				isMore = true;
			}
	        
	        adapter.notifyDataSetChanged();
		}
		else {
			isMore = false;			
		}
    	
		MyUtil.postRefreshComplete(lvList);
		// The flag is cleared only after the rows are added, so onScroll and onRefresh see the
		// load as running until then.
		setThread_flag(false);
	}
	
	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		   RoundedImageView ivItemIcon = null;
		   
		   TextView tvItemName = null;
		   TextView tvItemDesc = null;
		   TextView tvItemDate = null;
		   
	   }
	
	  public class MyListAdapter extends BaseAdapter {
		   Context mContext;
	   	public MyListAdapter(Context context) {
	   		this.mContext = context;
	   	}

	   	@Override
	   	public int getCount() {
	   		// The count comes straight from the activity's list, so each change to arrItems must
	   		// be followed by notifyDataSetChanged.
	   		return arrItems.size();
	   	}

	   	@Override
	   	public MessageItem getItem(int position) {
	   		return arrItems.get(position);
	   	}

	   	@Override
	   	public long getItemId(int position) {
	   		// The position is used as the row id; the rows have no stable ids.
	   		return position;
	   	}

	   	@Override
	   	public View getView(final int position, View convertView, final ViewGroup parent) {
	   		View v = convertView;
	   		ViewHolder viewHolder;
	   		
	   		// A new row is inflated only when the list has no recycled view to pass in.
	   		if (v == null) {
				final LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_chatting_search, null);			

				viewHolder = new ViewHolder();
				
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
				viewHolder.tvItemDesc = (TextView) v.findViewById(R.id.tvItemDesc);
				viewHolder.tvItemDate = (TextView) v.findViewById(R.id.tvItemDate);
	
				v.setTag(viewHolder);
	   		}
	     	else {
	     		viewHolder = (ViewHolder) v.getTag();
	     	}

	     	MessageItem item = arrItems.get(position);
	     	
	     	if (item != null) {
	     		// Loads the sender's portrait, asking for a square image whose sides are
	     		// memberIconSize.
	     		showImageByLoader(NetConfiguration.getPortraitURL(item.senderIdx, item.isGroup, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);
	     		
				// In a one-to-one chat (isGroup 0) the user's own messages show the user's name
				// and the others show the conversation name; in a group every row shows the group
				// name.
				if (sel_item.isGroup == 0) {
					if (item.senderIdx == myglobal.user.getUserIdx()) {
						viewHolder.tvItemName.setText(myglobal.user.getUserName());
					}
					else {
						viewHolder.tvItemName.setText(sel_item.name);
					}
				}
				else {
					viewHolder.tvItemName.setText(sel_item.name);
				}
				
				// ファイル系メッセージは絵文字変換せずそのまま表示
				if (item.fileType == 1 || item.fileType == 2 || item.fileType == 3 || item.fileType == 4) {
					viewHolder.tvItemDesc.setText(item.content);
				}
				else {
					// The other types go through SmileUtils with the row's text size, so emoticons
					// match the font, and the result is set as spannable text.
					viewHolder.tvItemDesc.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvItemDesc.getTextSize()), TextView.BufferType.SPANNABLE);
				}
				// msgDate is a timestamp; it is turned into a Date and then formatted for chat
				// display.
				viewHolder.tvItemDate.setText(MyUtil.getChatDateTime(mContext, MyUtil.TimeStamp2Date(item.msgDate)));
	     	}

	     	return v;
			}		
	  }		
}
