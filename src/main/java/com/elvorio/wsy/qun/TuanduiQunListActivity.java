/*
 * Shows the user's groups in a pull-to-refresh list with a keyword filter. Tapping a row opens
 * that group's details, and long-pressing one asks whether to delete it. getGroupContactList sends
 * request type 44, and the shared handler parses the reply into arrItems. performFilter then
 * copies the matching entries into arrFilteredItems, which the adapter displays. A confirmed
 * delete sends type 45, and on success the handler drops the item at sel_position from arrItems.
 * Reloads also come from onResume and a local broadcast, and m_bIsGetting stops onResume from
 * starting a second request while one is pending.
 */
package com.elvorio.wsy.qun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.GroupItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.CustEditTextWithDelete;

public class TuanduiQunListActivity extends MyBaseActivity {
	private PullToRefreshListView lvList;
	private ListView actualListView;
    private MyListAdapter adapter = null;
    /**
     * Full list as last returned by the server; it is replaced on each successful reload and never
     * shown directly.
     */
    public ArrayList<GroupItem> arrItems = new ArrayList<GroupItem>();
    /**
     * Subset of arrItems that matches the current keyword; the adapter, click handlers and
     * sel_position all index into this list, not arrItems.
     */
    public ArrayList<GroupItem> arrFilteredItems = new ArrayList<GroupItem>();
    private CustEditTextWithDelete etKeyword;
    private String keyword = "";
    /**
     * Index into arrFilteredItems of the long-pressed row; it is read later by the dialog's
     * confirm button and again when the delete reply arrives.
     */
    private int sel_position = 0;

	/**
	 * Set when a list request is sent and cleared when the handler receives any reply, including a
	 * delete reply.
	 */
	private boolean m_bIsGetting = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuandui_qun_list);
		
		// Order matters: initView assigns lvList and etKeyword, which the listeners use, and
		// initListViewListener creates the adapter that performFilter notifies.
		initView();	
		initReciever();
		initListViewListener();		
		initEditTextListener();
		// Because this sets m_bIsGetting, the onResume that follows onCreate skips its own reload
		// unless the reply has already arrived.
		getGroupContactList(true);    
    }
	
	@Override
	protected void onResume() {
		// Avoids sending a duplicate request while the previous one is still outstanding; this
		// reload shows no waiting view.
		if(!m_bIsGetting)
			getGroupContactList(false);
		
		super.onResume();
	}
    
    @Override
    protected void onPause(){
    	Utils.hideKeyboard(mContext, etKeyword);
    	super.onPause();
    }


	void initView() {
	    ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_tuandui_qun));
	    ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
	    etKeyword = (CustEditTextWithDelete)findViewById(R.id.etKeyword);

		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);

		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);		

		// waitingBox is the progress overlay toggled by showWaitingView and hideWaitingView; it is
		// brought to front so it covers the list.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	void initReciever() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Any broadcast with this action triggers a silent reload, for example after another
		// screen changes the group list.
		myIntentFilter.addAction("com.elvorio.wsy.action.GroupListRefresh");
		refreshReceiver = new MyBroadcastReceiver(); 
		registerReceiver(refreshReceiver,myIntentFilter);
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction() != null && mContext != null) { 
				if(intent.getAction().equals("com.elvorio.wsy.action.GroupListRefresh"))
					getGroupContactList(false);
			}
		}
	}
	/**
	 * Kept so onDestroy can unregister the same receiver instance.
	 */
	private MyBroadcastReceiver refreshReceiver;
	
	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				MyUtil.postRefreshComplete(lvList);
			    // A pull-to-refresh reload shows the waiting view, unlike the resume and broadcast
			    // reloads.
			    getGroupContactList(true);
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {            	          
	        	// skip the pull-to-refresh header row
	        	int i = pos - 1;
	        	// The bound check also rejects rows beyond the data, such as a footer, so only
	        	// real items open the details screen.
	        	if(i < 0 || i >= arrFilteredItems.size())
	        		return;
	        	GroupItem item = arrFilteredItems.get(i);
            	Intent it = new Intent(mContext, QunZhiliaoActivity.class);
            	it.putExtra("IT_KEY_FROME_TYPE", 0);
            	it.putExtra("IT_KEY_IDX", item.groupIdx);
            	it.putExtra("IT_KEY_PAGE_TYPE", false);
            	startActivity(it);
	        }
	    });
    	actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
	        	int i = pos - 1;
	        	if(i >= 0 && i < arrFilteredItems.size()) {
	        		// The dialog callback runs later, so the chosen index is stored in a field
	        		// rather than kept in the local i.
	        		sel_position = i;
	        		MyUtil.showQuestionView(mContext, getString(R.string.label_tishi),
			    			getString(R.string.msg_niyaoquedingshanchu_gaiqunma), 
			    			getString(R.string.label_queding), 
			    			getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Rechecked because the filtered list may have been reloaded
									// or refiltered, and may have shrunk, while the dialog was
									// open.
									if(sel_position < arrFilteredItems.size()) {
			    		    	    	GroupItem item = arrFilteredItems.get(sel_position);
				            		    CallUtils.deleteGroupContact api = RetrofitUtils.createApi(mContext, CallUtils.deleteGroupContact.class);
				            		    // Type 45 routes the reply to the delete branch of the
				            		    // handler.
				            		    RetrofitUtils.Request(mContext, 45, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), item.groupIdx+""), handler);
				            	        showWaitingView();				
									}
								}
							}, null);
	    			// Returning true marks the long press as consumed, so no item click is also
	    			// delivered.
	    			return true;
	        	}
				return false;
			}
		});   
		adapter = new MyListAdapter(mContext); 
		actualListView.setAdapter(adapter);
	}
	
	void initEditTextListener() {
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				performFilter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Case-sensitive substring match on groupName, and an empty keyword keeps every item. For
	 * example, "ab" keeps "Xabc" but not "AB". An empty result hides the list and shows the
	 * not-found text; only the non-empty branch notifies the adapter.
	 */
	void performFilter(CharSequence s) {
		keyword = s.toString();
	    arrFilteredItems.clear();	    	
    	for(int i=0; i<arrItems.size(); i++) {
    		if(keyword.length() == 0 || arrItems.get(i).groupName.contains(keyword))
    			arrFilteredItems.add(arrItems.get(i));
    	}
    	if(arrFilteredItems.size() == 0) {
	        findViewById(R.id.lvList).setVisibility(View.GONE);
	        findViewById(R.id.tvNotExist).setVisibility(View.VISIBLE);
    	}
    	else {
	        findViewById(R.id.lvList).setVisibility(View.VISIBLE);
	        findViewById(R.id.tvNotExist).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
    	}
	}

	/**
	 * The back button closes the screen, and the option button at the top right opens
	 * CreateGroupActivity.
	 */
	@Override
	public void onClick(View v) {
	    int id = v.getId();
	    switch (id) {
	        case R.id.btnBack:
	            finish();
	            break;
	         case R.id.loOption:
	         {
	            Intent it = new Intent(mContext, CreateGroupActivity.class);
	            it.putExtra("IT_KEY_FROME_TYPE", 0);
	            startActivity(it);
	            break;
	         }
	         default:
	            break;
	    }
	}

	/**
	 * Reads arrFilteredItems from the activity directly, so every change to that list must be
	 * followed by notifyDataSetChanged before the list redraws.
	 */
	public class MyListAdapter extends BaseAdapter {  
	    Context mContext = null;
	    public MyListAdapter(Context c) {
	        mContext=c;
	    }   
	    @Override
	    public int getCount() {
	    	return arrFilteredItems.size();
	    }  
	    @Override
	    public GroupItem getItem(int position) {  
	    	return arrFilteredItems.get(position);
	    }  
	    @Override
	    public long getItemId(int position) {  
	        // The row position doubles as the id; the group index is taken from the item itself in
	        // the click handler.
	        return position;  
	    }   
        @Override   
        public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		ViewHolder viewHolder = null;
	        // Inflates a row only when there is no recycled view, and caches its child views in a
	        // ViewHolder stored as the tag so recycled rows skip findViewById.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.list_item_group_list, null);
	            viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView)v.findViewById(R.id.tvItemName);	
				v.setTag(viewHolder);
	        }  
	        else
	            viewHolder = (ViewHolder)v.getTag();
	        
	        GroupItem item = arrFilteredItems.get(position);
	        if (item != null ) {
	        	// Loads the group's picture, derived from its groupIdx, through the base
	        	// activity's image loader with the portrait options.
	        	showImageByLoader(UtilsMe.getGroupImg(item.groupIdx, 0, false), viewHolder.ivItemIcon, optionsPortrait, 0); 
				viewHolder.tvItemName.setText(item.groupName);
	        }  
	        return v;
        }	       
	}   
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
	    TextView tvItemName = null;	
	}
	
	private void getGroupContactList(boolean ifShow) {
		CallUtils.getGroupContactList api = RetrofitUtils.createApi(mContext, CallUtils.getGroupContactList.class);
		// Type 44 lets the handler tell this list reply apart from a delete reply; the token and
		// the stored device id go with the request.
		RetrofitUtils.Request(mContext, 44, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
		m_bIsGetting = true;	
		if(ifShow)
			showWaitingView();
	}

    /**
     * Handles the replies for both request types. The type, state and raw content are read from
     * the message bundle.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if(mContext != null) {
        		// Every reply clears the pending flag and hides the waiting view before it is
        		// examined.
        		m_bIsGetting = false;
        		hideWaitingView();
			    int type = msg.getData().getInt("type");
			    int state = msg.getData().getInt("state");
			    String response = msg.getData().getString("content");
			
			    JSONObject jsContentObj = null;
			    // 1 = network error, 2 = content error, 0 = parsed
			    if(state != 1) {
			    	// Anything other than a network error is treated as a content error unless the
			    	// body parses into a JSON object. For example, state 0 with the body "abc"
			    	// becomes state 2 and shows the content-error toast.
			    	state = 2;
			        try {
			        	jsContentObj = JSON.parseObject(response);
			        	if(jsContentObj != null) {
			        		state = 0;
			        	}
			        }
			        catch (Exception e) {
			        }
			    }
	    	    if(state == 1) {
	    	        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
	    	    }
	    	    else if(state == 2) {
	    	        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
	    	    }
	    	    else {
	    	    	switch(type) {
		    	        case 44:
				    	    try {
				        		String result = jsContentObj.getString("result");
				                // A result of "1" means success; any other result shows the
				                // server's msg text as a toast.
				                if(result != null && result.equals("1")) {
				                	// Stops the pull-to-refresh indicator when a reload succeeds.
				                	lvList.onRefreshComplete();  
				                	arrItems.clear();
									JSONArray jsonArr = (JSONArray)jsContentObj.get("contactList");
									if(jsonArr != null) {									
										for(int i=0; i<jsonArr.size(); i++) {
											 JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
											 GroupItem item = new GroupItem();
											 item.setPropertys(jsMyItemObj);
											 arrItems.add(item);
										}
									}
									// Reapplies the current trimmed search text so the visible
									// list matches the new data without the user retyping.
									performFilter(etKeyword.getText().toString().trim());
				                }
				                else {
				                	String message = jsContentObj.getString("msg");
				        	        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				                }
	                        } catch (JSONException e) {
				                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				                e.printStackTrace();
				            }	
				    	    break;
		    	        case 45:
		    	    	    try {
		    	        		String result = jsContentObj.getString("result");
		    	                if(result != null && result.equals("1")) {
		                            shortToast(mContext, getString(R.string.msg_shanchu_chenggong));
		    	    	        	// Uses sel_position from the long press to find the deleted
		    	    	        	// group, then removes it from the full list so the refilter
		    	    	        	// drops it from view.
		    	    	        	if(sel_position < arrFilteredItems.size()) {
				    		    	    GroupItem item = arrFilteredItems.get(sel_position);
				    		    	    arrItems.remove(item);		    		    	    	
		    	    	        	}
		    						performFilter(etKeyword.getText().toString().trim());		    	        	
		    	                }
		    	                else {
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
        	}
        }
    };
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in initReciever so the activity no longer receives
		// the broadcast after it is destroyed.
		if (refreshReceiver != null) {
			this.unregisterReceiver(refreshReceiver);
		}
		super.onDestroy();
	}	
}
