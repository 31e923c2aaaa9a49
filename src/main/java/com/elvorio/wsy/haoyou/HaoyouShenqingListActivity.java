/*
 * Shows the incoming friend requests, lets the user accept each one, and links to the contacts and
 * friend-search screens. onCreate resets the new-friend badge to zero, broadcasts that change and
 * loads the list with the waiting view shown. Both the list load (request type 28) and the accept
 * call (type 29) reply to the one Handler. That Handler parses the JSON and either rebuilds
 * arrItems or marks one row as accepted. The adapter reads arrItems directly, and m_nSelPos
 * carries the tapped row from the accept click to the type 29 reply.
 */
package com.elvorio.wsy.haoyou;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.TongxunluListActivity;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.MemberListInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class HaoyouShenqingListActivity extends MyBaseActivity {
    private ListView actualListView;
    private PullToRefreshListView lvList;

    /**
     * Shared by the adapter, which renders it, and the Handler, which clears and refills it on
     * each successful type 28 reply.
     */
    public ArrayList<MemberListInfo> arrItems = new ArrayList<MemberListInfo>();
    private MyListAdapter adapter = null;

    /**
     * Index of the request whose accept button was tapped last; the type 29 reply uses it to mark
     * that row.
     */
    private int m_nSelPos = 0;

    /**
     * Set when a list request is sent and cleared when any Handler reply arrives, so at most one
     * reload is started from onResume while a request is pending.
     */
    private boolean m_bIsGetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haoyou_shenqing_list);
        initView();
        // Zeroes the stored new-friend badge count and announces it with this broadcast action
        // before loading the list.
        UtilsMe.setXinpengyouBadge(mContext, 0);
        Intent it = new Intent("com.elvorio.wsy.action.xinpengyou_shenqing");
        mContext.sendBroadcast(it);
        getRequestFriendList(true);
    }

    @Override
    protected void onResume() {
        // On first start onCreate has already sent a request and set the flag, so this skips a
        // duplicate. On later resumes the list reloads without the waiting view.
        if(!m_bIsGetting){
            getRequestFriendList(false);
        }
        super.onResume();

    }

    void initView() {
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_haoyou_shenqing));
        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        lvList = (PullToRefreshListView)findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        ((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
        findViewById(R.id.ivIconRight).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tvRight)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
        ((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);

        findViewById(R.id.liTongxunlu).setOnClickListener(this);

        // Pull gestures are turned off here; the listener below still defines what a refresh does:
        // end the refresh animation, then reload with the waiting view.
        lvList.setPullToRefreshEnabled(false);
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                MyUtil.postRefreshComplete(lvList);
                getRequestFriendList(true);
            }
        });

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The code treats list positions as one past arrItems indexes: tapping the first
                // request gives pos 1, which maps to index 0. Positions that map outside the list
                // are ignored.
                pos = pos -1;
                if((pos >=0) && (pos<arrItems.size())){
                    MemberListInfo item = arrItems.get(pos);
                    Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
                    it.putExtra("IT_KEY_IDX", item.userIdx);
                    startActivity(it);
                }

            }
        });

        setAdapter();
    }

    private void setAdapter() {
        // The adapter is created once and bound to the list; later calls after a reload only tell
        // it the data changed.
        if (adapter == null) {
            adapter = new MyListAdapter(mContext);
            actualListView.setAdapter(adapter);

        } else {
            adapter.notifyDataSetChanged();
        }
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
        public MemberListInfo getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            // A new row is inflated only when there is no view to recycle; its child views are
            // cached in a ViewHolder kept as the row's tag.
            if (v == null) {
                LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inf.inflate(R.layout.list_item_member, null);

                viewHolder = new ViewHolder();
                viewHolder.liFrame = (LinearLayout)v.findViewById(R.id.liFrame);
                viewHolder.vLine = (View)v.findViewById(R.id.vLine);
                viewHolder.ivImg = (RoundedImageView)v.findViewById(R.id.ivImg);
                viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
                viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
                viewHolder.tvTongyi = (TextView)v.findViewById(R.id.tvTongyi);
                viewHolder.tvYiTongyi = (TextView)v.findViewById(R.id.tvYiTongyi);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            MemberListInfo item = arrItems.get(position);
            // A null entry leaves the row's recycled contents as they were.
            if (item != null) {
                showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivImg, optionsPortrait, 0);
                viewHolder.tvName.setText(item.userName);
                // An empty check message falls back to the default "requests to add you as a
                // friend" text.
                if(item.checkInfo.equals("")){
                    viewHolder.tvParent.setText(getString(R.string.label_qingqiu_jiawei_haoyou));
                }else{
                    viewHolder.tvParent.setText(item.checkInfo);
                }
                // Status 1 shows the accepted label in place of the accept button; any other value
                // shows the button.
                if(item.friendStatus == 1){
                    viewHolder.tvTongyi.setVisibility(View.GONE);
                    viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.tvTongyi.setVisibility(View.VISIBLE);
                    // The row's item and its position, stored as a string under key_1, ride on the
                    // button's tags. The one listener therefore knows which request to accept,
                    // even though row views are recycled.
                    viewHolder.tvTongyi.setTag(item);
                    viewHolder.tvTongyi.setTag(R.string.key_1, "" + position);
                    viewHolder.tvTongyi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                MemberListInfo info = (MemberListInfo)v.getTag();
                                // Remembered so the type 29 reply can find this row again.
                                m_nSelPos = Integer.parseInt((String)v.getTag(R.string.key_1));
                                // accept the friend request
                                CallUtils.permitAddMsgFriend api = RetrofitUtils.createApi(mContext, CallUtils.permitAddMsgFriend.class);
                                // The reply arrives in the Handler tagged with type 29; the
                                // waiting view stays up until it does.
                                RetrofitUtils.Request(mContext, 29,
                                        api.getCall("41",
                                                myglobal.user.getUserToken(),
                                                MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
                                                info.userIdx + ""), handler);
                                showWaitingView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    viewHolder.tvYiTongyi.setVisibility(View.GONE);
                }

                // The divider is hidden under the last row only. Recycled rows need it set back to
                // visible in the other case.
                if(position == getCount() -1){
                    viewHolder.vLine.setVisibility(View.GONE);
                }else{
                    viewHolder.vLine.setVisibility(View.VISIBLE);
                }
            }
            return v;
        }
    }
    public class ViewHolder {
        LinearLayout liFrame;
        View vLine;
        RoundedImageView ivImg;
        TextView tvName;
        TextView tvParent;
        TextView tvTongyi;
        TextView tvYiTongyi;
    }

    /**
     * Sends the list request, which answers to the Handler as type 28; ifShow decides whether the
     * waiting view covers the screen meanwhile.
     */
    private void getRequestFriendList(boolean ifShow){
        CallUtils.requestMsgFriendList api = RetrofitUtils.createApi(mContext, CallUtils.requestMsgFriendList.class);
        RetrofitUtils.Request(mContext, 28,
                api.getCall(myglobal.user.getUserToken(),
                        MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
        m_bIsGetting = true;
        if(ifShow){
            showWaitingView();
        }
    }

    public Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Drops replies that arrive when there is no context to show toasts or views in.
            if (mContext == null) {
                return;
            }
            // Any reply, list or accept, clears the pending flag and hides the waiting view.
            m_bIsGetting = false;
            hideWaitingView();
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;
            // state: 0 success, 1 network failure, 2 content error
            if(state!=1){
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    }else{
                        state = 2;
                    }
                }catch(Exception e){

                }
            }
            // A network failure and unusable content each show only a toast and leave the list
            // unchanged.
            if(state == 1){
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            }else if(state == 2){
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            }else{
                switch (type){
                    case 28:{
                        try {
                            String result = jsContentObj.getString("result");
                            // Success requires the result field to be exactly the string "1".
                            // Otherwise the server's msg text is shown as the toast.
                            if((result == null) || (!result.equals("1"))){
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }else{
                                MyUtil.postRefreshComplete(lvList);
                                // The list is replaced wholesale, and entries whose isOk is false
                                // are dropped. For example, three returned requests with one
                                // invalid give two rows.
                                arrItems.clear();
                                JSONArray jsonArr = (JSONArray)jsContentObj.get("list");
                                for(int nn = 0; nn < jsonArr.size(); nn++){
                                    JSONObject jsMyItemObj = (JSONObject)jsonArr.get(nn);
                                    MemberListInfo item = new MemberListInfo(jsMyItemObj);
                                    if(item.isOk){
                                        arrItems.add(item);
                                    }
                                }
                                setAdapter();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;
                    case 29:{
                        try {
                            String result = jsContentObj.getString("result");
                            if((result == null) || (!result.equals("1"))){
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }else{
                                // The status is updated locally without reloading. The bounds
                                // check skips the update when the stored index is outside the
                                // current list.
                                if((m_nSelPos >= 0) && (m_nSelPos <= (arrItems.size() - 1))){
                                    arrItems.get(m_nSelPos).friendStatus = 1;
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ############ 权限请求 ###########

    private final int REQ_PERMISSION = 10;
    /**
     * 请求权限
     *
     */
    private boolean requestPermission(){
        // Returns true only when the contacts permission is already held. Otherwise it starts the
        // system prompt and returns false, and the answer arrives in onRequestPermissionsResult.
        boolean bNext = false;
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(HaoyouShenqingListActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQ_PERMISSION);
            }else {
                bNext = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return bNext;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the permission is checked again before the contacts list is opened. A denial
        // or an empty result does nothing.
        if(requestCode == REQ_PERMISSION){
            // 用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //这里进行授权被允许的处理
                if(requestPermission()){
                    Intent it = new Intent(mContext, TongxunluListActivity.class);
                    startActivity(it);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.liTongxunlu: {
                // The contacts list opens directly only if the permission is already held;
                // otherwise it opens after the user grants it.
                if(requestPermission()){
                    Intent it = new Intent(mContext, TongxunluListActivity.class);
                    startActivity(it);
                }
            } break;
            // The header's add option opens the friend-search screen.
            case R.id.loOption: {
                Intent it = new Intent(mContext, HaoyouChazhaoActivity.class);
                startActivity(it);
            } break;
        }
    }
}
