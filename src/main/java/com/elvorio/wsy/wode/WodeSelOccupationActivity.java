/*
 * Lets the user pick either an industry or a constellation from a list fetched from the server,
 * saves the pick to the user's profile on the server and returns it to the calling screen. The
 * list is requested whenever the screen resumes, with request code 16. Tapping a row sends an
 * update request with code 14. Both replies arrive on the one shared handler, which picks the
 * branch by that code. The waiting overlay is shown when a request is sent and hidden when any
 * reply arrives.
 */
package com.elvorio.wsy.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class WodeSelOccupationActivity extends MyBaseActivity2{
    /**
     * Intent extra carrying the picker mode; it must be SEL_INDUSTRY or SEL_STAR, and a missing
     * extra reads as 0.
     */
    public static final String SEL_TYPE = "sel_type";//业务类型
    public static final  int    SEL_INDUSTRY = 501; //选择行业
    public static final  int    SEL_STAR =502; //选择星座
    int selType=0;
    public static final String CUR_IDX = "cur_idx";//当前选中idx
    public static final String SELED_IDX = "selected_idx";//传出
    public static final String SELED_NAME = "selected_name";//传出
    /**
     * Index passed in by the caller; the row whose constantIdx equals it shows the check mark.
     */
    String curIdx="";
    /**
     * Set when a row is tapped, before the server confirms, and returned to the caller only on
     * success.
     */
    String seledIdx="";
    String seledName="";

    public class industryInfo {
        public String constantTitleColor="";//backGroundColor
        public String constantTitleName="";//行业分类名称
        public String constantIdx="";//行业idx
        public String constantName="";//行业名称

        /**
         * getString throws at the first missing key, so every field from that key onward keeps its
         * empty default; for example, an entry without "tagName" gets its colour but keeps an
         * empty tag name, index and name.
         */
        industryInfo(JSONObject obj){
            try{
                constantTitleColor=obj.getString("tagColor");
                constantTitleName=obj.getString("tagName");
                constantIdx=obj.getString("constantIdx");
                constantName=obj.getString("constantName");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * The adapter holds this same list instance, so refilling it in place and notifying the
     * adapter updates the rows.
     */
    private ArrayList<industryInfo> arrList=new ArrayList<>();

    private ListView lvList;
    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_sel_industry);
        // A missing CUR_IDX leaves curIdx null, and then no row is checked because equals returns
        // false.
        selType=getIntent().getIntExtra(SEL_TYPE,0);
        curIdx=getIntent().getStringExtra(CUR_IDX);
        if(selType==0)
            finish();

        initView();
    }

    private void initView(){
        findViewById(R.id.btnBack).setOnClickListener(this);
        if(selType==SEL_INDUSTRY)
            ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_hangye);
        else if(selType==SEL_STAR)
            ((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xingzuo);
        lvList=(ListView)findViewById(R.id.lvList);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Recorded now because the reply handler needs this index to update the user
                // object after the server accepts it.
                seledIdx=arrList.get(pos).constantIdx;

                Map<String, String> params = new HashMap<>();

                // Only SEL_STAR sends "constellationIdx"; any other mode, SEL_INDUSTRY included,
                // sends "industryIdx", e.g. {"industryIdx": "7"} when the tapped row has index 7.
                params.put(selType == SEL_STAR ? "constellationIdx" : "industryIdx", "" + arrList.get(pos).constantIdx);

                CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(WodeSelOccupationActivity.this, CallUtils.setUserInfo.class);
                // The code 14 comes back as the message's "type" and selects the save branch of
                // the handler; the call also sends the user token and the value stored in secure
                // preferences under "wsy_getui_cid".
                RetrofitUtils.Request(WodeSelOccupationActivity.this.mContext, 14, setUserInfo.getCall(WodeSelOccupationActivity.this.myglobal.user.getUserToken(), MyUtil.readSecurePrefer(WodeSelOccupationActivity.this.mContext, "wsy_getui_cid"), params), handler);

                showWaitingView();
            }
        });
        // The progress overlay is raised above the list and hidden until a request is in flight.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }
    private void getData(){
        CallUtils.getConstantList getConstantList = RetrofitUtils.createApi(this, CallUtils.getConstantList.class);
        // The list kind is chosen the same way as the save key: "1" for constellations and "0" for
        // every other mode.
        RetrofitUtils.Request(WodeSelOccupationActivity.this.mContext, 16, getConstantList.getCall(WodeSelOccupationActivity.this.myglobal.user.getUserToken(), selType == SEL_STAR ? "1" : "0"), handler);
        showWaitingView();

    }
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops replies that arrive once the base activity's context is gone.
            if (WodeSelOccupationActivity.this.mContext == null) {
                return;
            }
            WodeSelOccupationActivity.this.hideWaitingView();

            // "type" is the request code given when the call was made; "state" is the transport
            // outcome.
            int what = msg.getData().getInt("type");
            int error_type = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            JSONObject jsContentObj =null;;
            // 1 网络错误, 2 内容错误, 0 成功
            if (error_type != 1) {
                // Any state other than a network error counts as a content error unless the
                // response parses as JSON; e.g. state 0 with a non-JSON body ends up as 2 and
                // shows the content error toast.
                error_type = 2;
                try {
                    jsContentObj = new JSONObject(response);
                    if (jsContentObj != null) {
                        error_type = 0;
                    }
                } catch (Exception e) {

                }
            }

            if (error_type == 1) {
                Toast.makeText(WodeSelOccupationActivity.this.mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            } else if (error_type == 2) {
                Toast.makeText(WodeSelOccupationActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            } else {
                switch (what) {//此处的值在请求时指定
                    case 14:
                    {
                        try {
                            // A missing "result", "info" or name key throws JSONException and
                            // leads to the generic content error toast below.
                            String result=jsContentObj.getString("result");
                            if(result!=null&&result.equals("1")){
                                //成功
                                JSONObject object=jsContentObj.getJSONObject("info");


                                if (selType == SEL_STAR) {
                                    myglobal.user.setConstellationIdx(seledIdx);
                                    // The name comes from the server's "info" object, not from the
                                    // tapped row, and is saved both to the global user and to
                                    // seledName for the result intent.
                                    myglobal.user.setConstellationName(seledName = object.getString("constellationName"));
                                } else {
                                WodeSelOccupationActivity.this.myglobal.user.setIndustryIdx(seledIdx);
                                WodeSelOccupationActivity.this.myglobal.user.setIndustryName(seledName = object.getString("industryName"));
                                }
                                Intent it = new Intent();
                                it.putExtra(SELED_IDX, seledIdx);
                                it.putExtra(SELED_NAME, seledName);
                                // The caller receives the index and name only after the server
                                // confirms the change.
                                setResult(RESULT_OK, it);
                                WodeSelOccupationActivity.this.finish();
                            }else{
                                //失败
                                String message=jsContentObj.getString("msg");
                                // When the server refuses, its own "msg" text is shown and the
                                // screen stays open so another row can be picked.
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }break;

                    case 16:
                    {
                        try {
                            String result=jsContentObj.getString("result");
                            if(result!=null&&result.equals("1")){
                                JSONArray jsList=jsContentObj.getJSONArray("list");
                                // Clearing first stops duplicates when the list is fetched again
                                // on a later resume.
                                arrList.clear();
                                for (int i = 0; i < jsList.length(); i++) {
                                    // Each element is cast straight to JSONObject, so a list entry
                                    // that is not an object throws ClassCastException, which this
                                    // catch does not handle.
                                    industryInfo tmp=new industryInfo((JSONObject)jsList.get(i));
                                    arrList.add(tmp);
                                }
                                setAdapter();

                            }else {
                                String message=jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The first successful load creates the adapter; later loads only notify it, because it
     * already shares arrList.
     */
    private void setAdapter(){
        if (listAdapter ==null){
            listAdapter =new ListAdapter(arrList);
            lvList.setAdapter(listAdapter);
        }else{
            listAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onResume() {

        super.onResume();
            // Runs on every resume, the first one included, so the list is reloaded each time the
            // screen comes back into view.
            getData();
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnBack:
                // Going back sets no result, so the caller gets Android's default RESULT_CANCELED.
                finish();
                break;
            default:break;
        }
    }
    private void result(){
        Intent it = new Intent();
        it.putExtra(SELED_IDX, seledIdx);
        it.putExtra(SELED_NAME, seledName);
        setResult(RESULT_OK, it);
        finish();
    }
    class ViewHolder{
        TextView tvItemTitle,tvItemName;
        ImageView ivItemCheck;
    }

    private class ListAdapter extends BaseAdapter {
        /**
         * This initial list is replaced in the constructor by the activity's list, so both read
         * the same data.
         */
        ArrayList<industryInfo> arrList=new ArrayList<>();
        LayoutInflater mInflater;
        public ListAdapter(ArrayList<industryInfo> arr){
            mInflater = (LayoutInflater) WodeSelOccupationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arrList=arr;
        }

        @Override
        public int getCount() {
            return arrList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // New rows get their child views looked up once and stored in the tag; recycled
                // rows reuse that holder.
                convertView = mInflater.inflate(R.layout.list_item_occupation, null);
                holder = new ViewHolder();
                holder.tvItemTitle= (TextView) convertView.findViewById(R.id.tvItemtitle);
                holder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
                holder.ivItemCheck = (ImageView) convertView.findViewById(R.id.ivItemCheck);
                convertView.setTag(holder);
                // Scales a freshly inflated row once; recycled rows were already scaled when they
                // were first created.
                AutoUtils.autoSize(convertView);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            industryInfo info=arrList.get(position);
            holder.tvItemTitle.setText(""+info.constantTitleName);
            // Gives the tag a rounded background with a 3 dp corner radius, filled with the colour
            // string from the entry's "tagColor".
            holder.tvItemTitle.setBackgroundDrawable(MyUtil.createRoundCornerShapeDrawable(MyUtil.dip2px(mContext,3.0F),0.0F,info.constantTitleColor));
            holder.tvItemName.setText(info.constantName);
            if(info.constantIdx.equals(curIdx)){
                holder.ivItemCheck.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the check mark's space, so unchecked and
                // checked rows stay aligned.
                holder.ivItemCheck.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
