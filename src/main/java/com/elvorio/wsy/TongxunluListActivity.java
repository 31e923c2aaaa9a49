/*
 * Reads the device's phone contacts, sends the ones with mobile numbers to the server as JSON, and
 * lists the registered users it sends back along with their friend status. onCreate fills
 * arrContact, then getMenberFromPhone sends request 36, whose reply reaches handler. The handler
 * rebuilds arrItems and refreshes MyListAdapter. The request and the handler share m_bIsGetting,
 * so onResume skips a new request while one is pending. Tapping a row opens a profile screen, and
 * the add label on rows with status 3 opens an add-friend screen.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.HaoyouTianjiaActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * 手机通讯录
 */
public class TongxunluListActivity extends MyBaseActivity {
	
    /**
     * Pull-to-refresh wrapper. actualListView is the ListView inside it, and that ListView carries
     * the adapter and the item click listener.
     */
    private PullToRefreshListView lvList;
    /**
     * Rows parsed from the last successful server reply. The adapter reads this list directly, and
     * each successful reply clears and refills it.
     */
    private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>();
    private ListView actualListView;
    
    /**
     * One entry per phone-number row read from the device. It is only filled by getContactList,
     * which runs in onCreate.
     */
    private ArrayList<ContactInfo> arrContact = new ArrayList<ContactInfo>();
    private MyListAdapter adapter = null;
    /**
     * Set true when a request is sent and false when the handler receives any reply, so onResume
     * does not send duplicate queries.
     */
    private boolean m_bIsGetting = false;
    
    private String[] strSymbol={"(", ")", "[", "]", "（", "）", "【", "】", "+", "-"};
	 
    /**
     * The order matters: views must exist before the listeners and adapter are attached, and
     * contacts must be loaded before the request, because getContactJsonStr reads arrContact. With
     * contacts, the request sets m_bIsGetting, so the following onResume sends nothing. With none,
     * only the toast shows here and onResume then sends an empty list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tongxunlu_list);
        initView();
        initListViewListener();
        
        getContactList(); //确保 读取加载手机通讯录信息
        if (arrContact.size() > 0) {
            //查询服务器
            getMenberFromPhone(true);
        } else {
            Toast.makeText(mContext, getString(R.string.msg_tongxunlu_meiyou), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onResume() {
        // When returning from the profile or add-friend screens, this resends the query without
        // the waiting view, so the statuses refresh.
        if (!m_bIsGetting) {
            //查询服务器
            getMenberFromPhone(false);
        }
        super.onResume();
    }
    
    void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_shouji_tongxunlu));
        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        
        lvList = (PullToRefreshListView)findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);
        ((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
        
        /*---------- Section Waiting ----------------------*/
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        // bringToFront keeps the progress overlay drawn above the list while it is visible.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }    
    
    //联系人列表的触摸事件
    void initListViewListener() {
        // A pull refresh ends the pull state through MyUtil right away and then resends the
        // contacts with the waiting view shown.
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                MyUtil.postRefreshComplete(lvList);
                getMenberFromPhone(true);
            }
        });
        
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // 触摸选择列表item的处理事件
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                    long arg3) {
                // The click positions here are one higher than arrItems indexes; for example, the
                // first data row gives pos 1 and idx 0. Positions outside arrItems are ignored.
                int idx = pos - 1;
                if (idx >= 0 && idx < arrItems.size()) {
                    ListInfo mapTemp = arrItems.get(idx);
                    //用户咨询
                    Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
                    it.putExtra("IT_KEY_IDX", mapTemp.userIdx);
                    startActivity(it);
                }
            }
        });
        
        // The adapter is attached here, so the list has one before the first reply arrives.
        setAdapter();
    }
    
    /**
     * 设置用户列表的适配器
     * 
     * @return void
     */
	private void setAdapter() {
		// The first call creates and attaches the adapter. Later calls only notify it, because it
		// reads arrItems directly.
		if (adapter == null) {
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
    
  //获取联系人
    private void getContactList() {
    	//清空原有通讯录信息
    	arrContact.clear();

        // Queries phone-number data rows, so a contact with two numbers becomes two entries. The
        // projection order fixes the column indexes used below: 0 is the number, 1 the name and 2
        // the photo URI. Rows are sorted by display name in locale order.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection ={
                ContactsContract.CommonDataKinds.Phone.NUMBER
                , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                , ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI                
        };       
        String[] selectionArgs = null;       
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC";       
        // managedQuery leaves the cursor's lifecycle to the activity, which is why it is not
        // closed here.
        Cursor contactCursor = managedQuery(uri, projection, null, selectionArgs, sortOrder);
        // A null or empty cursor leaves arrContact empty.
        if (contactCursor != null && contactCursor.moveToFirst()) {
	        do {
	            ContactInfo pi = new ContactInfo();
	            pi.setUserName(contactCursor.getString(1));
	            pi.setUserPhone(contactCursor.getString(0));
	            pi.setPhoto(contactCursor.getString(2));
	            arrContact.add(pi);
	        }while (contactCursor.moveToNext());
        }
    }
    
    //过滤掉符号
    private String getContactJsonStr() {
        // Builds a JSON array of phoneName and phoneNum objects, only for contacts whose spaceless
        // number passes MyUtil.checkMobileNO. For example, the name "Li (work)" loses "(" and ")"
        // and becomes "Li work". If any step throws, the loop stops and the entries gathered so
        // far are still returned. With no contacts the result is "[]".
        JSONArray jArr = new JSONArray();
        String strName = "";
        String strPhone = "";
        try {
            for (int i = 0; i < arrContact.size(); i++) {
            	ContactInfo info = arrContact.get(i);
            	//判断是否是手机号码
            	if(MyUtil.checkMobileNO(info.phone)){
            		//符合手机号码要求
            		//联系人姓名
            		strName = info.name.trim();
            		for (int j = 0; j < strSymbol.length; j++) {
                		if(strName.contains(strSymbol[j])){
                			// The escaped pattern makes characters like "+" and "(" match
                			// literally instead of acting as regex operators.
                			strName = strName.replaceAll("\\" + strSymbol[j], "");
                		}
            		}
            		strPhone = info.phone.trim();
            		for (int j = 0; j < strSymbol.length; j++) {
                		if(strPhone.contains(strSymbol[j])){
                			strPhone = strPhone.replaceAll("\\" + strSymbol[j], "");
                		}
            		}
	        	    JSONObject jObj = new JSONObject();
	        	    jObj.put("phoneName", strName);
	        	    jObj.put("phoneNum", strPhone);
		            jArr.add(jObj);
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jArr.toJSONString();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
    //根据类型，生成handler的消息
    public Handler handler = new Handler() {
        // The handler is created on the main thread during field initialization, so replies are
        // handled on the UI thread. The mContext check skips replies once there is no context.
        public void handleMessage(Message msg) {
            if (mContext != null) {
                // Any reply, of any type or outcome, clears the pending flag and hides the
                // spinner.
                m_bIsGetting = false;
                hideWaitingView();
                JSONObject jsContentObj = null;
    
                // 解析返回值
                int str_type = msg.getData().getInt("type");
                int str_state = msg.getData().getInt("state");
                String strTemp = msg.getData().getString("content");
                String result = "";
                String message= "";

                // State 1 is taken as a network failure. Any other state is overwritten: content
                // that parses to a JSON object becomes 0, and null content or a parse error
                // becomes 2.
                if (str_state != 1) {
                    try {
                        jsContentObj = JSON.parseObject(strTemp);
                        if (jsContentObj != null) {
                            str_state = 0; //ok
                        } else {
                            str_state = 2;//error
                        }
                    } catch (Exception e) {
                        str_state = 2;//error
                    }
                }
                
                if (str_state == 1) {
                    Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                } else if (str_state == 2) {
                    Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                } else {
                    // 各种消息的相应处理
                    switch (str_type) {
                        // 36 is the request id passed to RetrofitUtils.Request in
                        // getMenberFromPhone.
                        case 36:
	                        try{
                            	 result = jsContentObj.getString("result");
                            	 // Only a result of "1" replaces the list. Items whose ListInfo
                            	 // parse failed (isOk false) are dropped, so arrItems can be
                            	 // shorter than the server list.
                            	 if(result!=null && result.equals("1")){
	                            	MyUtil.postRefreshComplete(lvList);
	                                arrItems.clear();
	                                JSONArray jsonArr = (JSONArray)jsContentObj.get("list");
	                                for (int i = 0; i < jsonArr.size(); i++) {
	                    				JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);
	                    				ListInfo item = new ListInfo(jsMyItemObj);
	                    				if (item.isOk) {
	                    					arrItems.add(item);
	                    				}
	                    			}
	                    			setAdapter();
                            	 }else{
                            	     // On any other result, the server's msg text is shown as a
                            	     // toast and the current list is kept.
                            	     message = jsContentObj.getString("msg");
                            	 	 Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            	}
	                        }catch(JSONException e){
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
   
	/**
	 * 获取个人列表
	 */
    private void getMenberFromPhone(boolean ifShow) {
	//提交服务器，获取通讯录好友列表
    	CallUtils.getMemberFromPhoneNums api = RetrofitUtils.createApi(this, CallUtils.getMemberFromPhoneNums.class);
    	// Sends the user token, the push client id from secure preferences, the contact JSON and a
    	// fixed "41" under request id 36. The reply arrives later in handler.
    	RetrofitUtils.Request(mContext, 36, api.getCall(myglobal.user.getUserToken(),MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),getContactJsonStr(),"41"),handler);
	    if (ifShow) {
	        showWaitingView();
	    }
	    // This is set after the request is queued; handler clears it on any reply.
	    m_bIsGetting = true;
    }

    /**
     * Holds a row's subviews in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        LinearLayout liFrame;

        View vLine;
        RoundedImageView ivImg;
        TextView tvName;
        TextView tvParent;
        TextView tvTongyi;
        TextView tvYiTongyi;
    }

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
        public ListInfo getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. Every status branch sets the visibility of both
         * labels, so a recycled row never shows the previous item's label. Status 1 shows the
         * added label, 3 shows the add button, 0 shows the pending label, and any other value
         * hides both labels.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item_member, null);

                viewHolder = new ViewHolder();
                viewHolder.liFrame = (LinearLayout) v.findViewById(R.id.liFrame);
                viewHolder.vLine = v.findViewById(R.id.vLine);
                viewHolder.ivImg = (RoundedImageView) v.findViewById(R.id.ivImg);
                viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
                viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
                viewHolder.tvTongyi = (TextView) v.findViewById(R.id.tvTongyi);
                viewHolder.tvYiTongyi = (TextView) v.findViewById(R.id.tvYiTongyi);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            ListInfo item = arrItems.get(position);
            if (item != null) {
                showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), 
                        viewHolder.ivImg, optionsPortrait, 0);

                viewHolder.tvName.setText(item.userName);
                viewHolder.tvParent.setText(item.phoneNum);

                if (item.status == 1) {
                    viewHolder.tvTongyi.setVisibility(View.GONE);

                    viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
                    viewHolder.tvYiTongyi.setText(getString(R.string.label_yitianjia));
                } else if (item.status == 3) {
                    viewHolder.tvTongyi.setVisibility(View.VISIBLE);
                    viewHolder.tvTongyi.setText(getString(R.string.label_tianjia));
                    // The click listener reads the item from the view's tag at click time, so a
                    // recycled label always opens the add screen for the row it currently shows.
                    viewHolder.tvTongyi.setTag(item);
                    viewHolder.tvTongyi.setTag(R.string.key_1, "" + position);
                    viewHolder.tvTongyi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ListInfo info = (ListInfo)v.getTag();
                                Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
                                it.putExtra("IT_KEY_IDX", info.userIdx);
                                startActivity(it);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    viewHolder.tvYiTongyi.setVisibility(View.GONE);
                } else  if (item.status == 0) {
                    viewHolder.tvTongyi.setVisibility(View.GONE);

                    viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
                    viewHolder.tvYiTongyi.setText(getString(R.string.label_shenqingzhong));
                } else {
                    viewHolder.tvTongyi.setVisibility(View.GONE);
                    viewHolder.tvYiTongyi.setVisibility(View.GONE);
                }

                // 线，最后一行不显示
                if (position == getCount() - 1) {
                    viewHolder.vLine.setVisibility(View.GONE);
                } else {
                    viewHolder.vLine.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }

    /**
     * One server row. The status values are 0 for a pending request, 1 for already friends, and 3
     * for a registered contact who has not been added.
     */
    public class ListInfo {      
    	public long userIdx; //好友userIdx
    	public String userName = ""; //好友的用户昵称
    	public String phoneName = ""; //好友手机通讯录上留的名称
    	public String phoneNum = ""; //好友手机号码
        public int status = 0; //用户关系状态 0:申请中 1:已是好友 3:手机通讯联系人该用户已注册未添加至好友
        public boolean isOk = true;
        /**
         * Any parse exception sets isOk to false, and fields parsed before the failure keep their
         * values. A missing userIdx makes getLong return null, and unboxing that null throws, so
         * the row is dropped. A missing status gives 0, which shows as pending.
         */
        public ListInfo(JSONObject jObj) {
            try {
                userIdx = jObj.getLong("userIdx");
            	userName = jObj.getString("userName");
            	phoneName = jObj.getString("phoneName");
            	phoneNum = jObj.getString("phoneNum");
                status = jObj.getIntValue("status");
            } catch (Exception e) {
               isOk = false;
            }
        }
    }
	
	// 通讯录联系人信息类
	class ContactInfo {
	    /**
	     * Fields start as empty strings, and the setters ignore null, so a null cursor value
	     * leaves a field empty rather than null.
	     */
	    public String name = "";
	    public String phone = "";
	    public String photo = "";
	    public boolean isOk = true;
	   
	    public void setUserName(String strVal) {
	        if (strVal != null) {
	            name = strVal;
	        }
	    }

	    public void setUserPhone(String strVal) {
	        if (strVal != null) {
	            // All spaces are removed, so "138 0000 1111" becomes "13800001111" before the
	            // mobile-number check.
	            phone = strVal.replace(" ", "").trim();
	        }
	    }
	    
	    public void setPhoto(String strVal) {
	        if (strVal != null) {
	            photo = strVal;
	        }
	    }
	}
}
