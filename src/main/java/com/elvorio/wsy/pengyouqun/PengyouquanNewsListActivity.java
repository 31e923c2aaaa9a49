/*
 * Shows a paged list of comment and like records fetched from the server, with a header option
 * that asks the server to clear them all. onCreate builds the views, wires the pull, scroll and
 * click listeners, then requests page 1. Every request goes through RetrofitUtils with a request
 * code (54 for a list page, 55 for clearing), and every reply arrives in the shared handler. The
 * handler parses the JSON, corrects pageNo on failure, fills arrItems and refreshes the adapter.
 * The scroll listener, the handler and the adapter all share arrItems, pageNo, isMore and
 * isGetting on the main thread.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.util.SmileUtils;

public class PengyouquanNewsListActivity extends MyBaseActivity {

    private PullToRefreshListView lvList;
    private ListView actualListView;
    private MyListAdapter adapter = null;
    /**
     * Backing data for MyListAdapter. The handler appends each page in order, and the list is
     * emptied when a page-1 reply arrives or a clear request succeeds.
     */
    private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>();
    /**
     * One-based page number sent with each list request. The scroll listener raises it before
     * requesting, and the handler lowers it again if that request fails.
     */
    private int pageNo = 1;
    /**
     * Set after each successful page. It turns false when a page holds fewer than 10 entries,
     * which stops further scroll-triggered loads.
     */
    private boolean isMore = true;
    /**
     * True from the moment a list request is sent until any reply reaches the handler. It keeps
     * repeated onScroll callbacks from firing duplicate page loads.
     */
    private boolean isGetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pengyouqun_pinglun_jilu);

        // initView must run first because it assigns lvList and actualListView, which the listener
        // setup uses.
        initView();
        initListViewListener();

        getCommentList(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_pinglun));

        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
        findViewById(R.id.ivIconRight).setVisibility(View.GONE);
        findViewById(R.id.tvRight).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_qingkong));

        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);
        // Brought to front so the progress overlay draws above the list, and hidden until a
        // request calls showWaitingView.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    void initListViewListener() {
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull indicator is ended at once while the waiting view shows progress
                // instead. Resetting pageNo to 1 makes the handler clear arrItems before adding
                // the reply.
                MyUtil.postRefreshComplete(lvList);
                pageNo = 1;
                getCommentList(true);
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads ahead when the last visible row is within 3 rows of the end. Example: 20
                // rows, first visible 10, 8 visible gives 10 + 8 + 3 = 21 > 20, so the next page
                // is requested.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
                    if (isMore && !isGetting) {
                        // Incremented before sending; on a failed reply the handler decrements it,
                        // so the next scroll retries the same page.
                        pageNo++;

                        getCommentList(true);
                    }
                }
            }
        });

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // position 0 is the pull-to-refresh header
                int i = pos - 1;
                // Also rejects positions past the data, such as a list footer, so arrItems.get
                // cannot go out of range.
                if (i < 0 || i >= arrItems.size()) {
                    return;
                }

                ListInfo item = arrItems.get(i);
                Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
                // The detail screen receives only the record's actionIdx.
                it.putExtra("IT_KEY_IDX", item.actionIdx);
                startActivity(it);
            }
        });

        setAdapter();
    }

    private void setAdapter() {
        if (adapter == null) {
            adapter = new MyListAdapter(mContext);
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.loOption:
                // Sends the clear request (code 55) only when rows are shown. The list itself is
                // emptied later, in the handler, once the server reports success.
                if(arrItems.size() > 0) {
                    CallUtils.deleteActionTemp api = RetrofitUtils.createApi(this, CallUtils.deleteActionTemp.class);
                    RetrofitUtils.Request(mContext, 55, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
                    showWaitingView();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getCommentList(boolean ifShow) {
        CallUtils.getCommentList api = RetrofitUtils.createApi(PengyouquanNewsListActivity.this, CallUtils.getCommentList.class);
        // Request code 54 routes the reply to the list branch of the handler. The page number is
        // sent as a string.
        RetrofitUtils.Request(mContext, 54, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), pageNo + ""), handler);
        // Cleared at the top of the handler for any reply, including a code 55 reply.
        isGetting = true;
        if(ifShow) showWaitingView();
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies can arrive after the screen has lost its context; they are then dropped
            // without touching views or state.
            if (mContext == null) {
                return;
            }

            hideWaitingView();
            isGetting = false;

            // state: 0 = ok, 1 = network error, 2 = invalid content
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");

            JSONObject jsContentObj = null;

            // A reply not flagged as a network error counts as valid only if its content parses to
            // a non-null JSON object. A parse exception leaves the state at 2.
            if (state != 1) {
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } catch (Exception ex) {
                }
            }

            // Undoes the scroll listener's increment when a list request fails. Page 1 is never
            // lowered, so a failed refresh stays on page 1.
            if (state != 0 && type == 54 && pageNo > 1) {
                pageNo--;
            }

            if (state == 1) {
                Toast.makeText(PengyouquanNewsListActivity.this.mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            } else if (state == 2) {
                Toast.makeText(PengyouquanNewsListActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            } else {
                switch (type) {
                    case 54:
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                MyUtil.postRefreshComplete(lvList);
                                // A page-1 reply replaces the list, and later pages append to it.
                                if(pageNo == 1) arrItems.clear();
                                JSONArray jsonArr = (JSONArray) jsContentObj.get("list");
                                // Counted before filtering, so entries that fail to parse still
                                // count toward a full page.
                                int nAddCount = jsonArr.size();
                                for (int i = 0; i < jsonArr.size(); i++) {
                                    JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
                                    ListInfo item = new ListInfo(jsMyItemObj);
                                    // Entries whose fields failed to read are skipped silently.
                                    if (item.isOk)
                                        arrItems.add(item);
                                }

                                // A page size of 10 is assumed. For example, 10 entries keeps
                                // loading enabled, while 7 marks the end of the data.
                                isMore = nAddCount >= 10;
                                setAdapter();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(PengyouquanNewsListActivity.this.mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(PengyouquanNewsListActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    case 55:
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // The server has cleared the records, so the local rows are
                                // dropped and the adapter is notified.
                                arrItems.clear();
                                setAdapter();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(PengyouquanNewsListActivity.this.mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(PengyouquanNewsListActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                }

            }
        }
    };

    /**
     * One record parsed from a JSON list entry. If any field read throws, isOk becomes false and
     * the handler leaves the record out.
     */
    class ListInfo {
        public long actionIdx;
        public String actionImage = "";
        public String actionContent = "";
        public long logIdx;
        public long logDate;
        public int type;
        public long userIdx;
        public String userName = "";
        public String content = "";
        public String friendComment = "";
        public ArrayList<String> arrImg = new ArrayList<String>();
        public boolean isOk = true;

        public ListInfo(JSONObject jObj) {
            try {
                this.logIdx = jObj.getLongValue("logIdx");
                this.actionIdx = jObj.getLongValue("actionIdx");
                this.actionImage = jObj.getString("actionImage");
                this.actionContent = jObj.getString("actionContent");
                this.logDate = jObj.getLongValue("logDate");
                this.type = jObj.getIntValue("type");
                this.userIdx = jObj.getLongValue("userIdx");
                this.userName = jObj.getString("userName");
                this.content = jObj.getString("content");

                this.friendComment = jObj.getString("friendComment");
                // A non-empty friendComment overrides userName as the name shown on the row.
                if(!Utils.isEmpty(this.friendComment)) {
                    this.userName = this.friendComment;
                }

                // The image list is derived from actionImage, and the adapter shows only its first
                // entry.
                this.arrImg = Utils.getStringArrayFromStr(this.actionImage);
            } catch (Exception ex) {
                this.isOk = false;
            }
        }
    }

    /**
     * Reads arrItems of the enclosing activity directly, so changes become visible only after
     * notifyDataSetChanged through setAdapter.
     */
    public class MyListAdapter extends BaseAdapter {
        Context mContext;
        int m_nImgWH = 0;
        int m_nTextW = 0;
        int m_nTextH = 0;

        public MyListAdapter(Context c) {
            mContext = c;
            // Pixel sizes are computed once from dp: a 75 dp square frame for a thumbnail, or a
            // 130 by 65 dp frame for text.
            m_nImgWH = Utils.convertDipToPixels(mContext, 75);
            m_nTextW = Utils.convertDipToPixels(mContext, 130);
            m_nTextH = Utils.convertDipToPixels(mContext, 65);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag, and reused rows read that tag back.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_pinglun_jilu, null);

                viewHolder = new ViewHolder();

                viewHolder.liFrame = (LinearLayout) convertView.findViewById(R.id.liFrame);
                viewHolder.liImgTextFrame = (LinearLayout) convertView.findViewById(R.id.liImgTextFrame);
                viewHolder.vLine = convertView.findViewById(R.id.vLine);

                viewHolder.ivUser = (RoundedImageView) convertView.findViewById(R.id.ivUser);
                viewHolder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
                viewHolder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);

                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                viewHolder.tvTongtai = (TextView) convertView.findViewById(R.id.tvTongtai);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ListInfo item = arrItems.get(position);

            if (item != null) {
                // The avatar is loaded asynchronously from a URL built from the record's userIdx.
                showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivUser, optionsPortrait, 0);

                viewHolder.tvName.setText(item.userName);
                // Type 1 rows show the like icon instead of comment text, and other types show the
                // content with emoticons rendered as spans sized to the text.
                if (item.type == 1) {
                    viewHolder.ivZan.setVisibility(View.VISIBLE);
                    viewHolder.tvContent.setVisibility(View.GONE);
                } else {
                    viewHolder.ivZan.setVisibility(View.GONE);
                    viewHolder.tvContent.setVisibility(View.VISIBLE);
                    viewHolder.tvContent.setText(SmileUtils.getSmiledText(mContext,
                            item.content, viewHolder.tvContent.getTextSize()),
                            TextView.BufferType.SPANNABLE);
                }
                viewHolder.tvDate.setText(Utils.getPengyouquanDate(mContext, item.logDate));

                // Layout params are set on every bind because a recycled row may still carry the
                // other frame size. Without images, the text frame shows actionContent; otherwise
                // it shows the first image cropped to 150 by 150.
                if (item.arrImg == null || item.arrImg.size() < 1) {
                    viewHolder.ivImg.setVisibility(View.GONE);
                    viewHolder.tvTongtai.setVisibility(View.VISIBLE);
                    viewHolder.tvTongtai.setText(item.actionContent);

                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();
                    param.width = m_nTextW;
                    param.height = m_nTextH;
                    viewHolder.liImgTextFrame.setLayoutParams(param);
                } else {
                    viewHolder.ivImg.setVisibility(View.VISIBLE);
                    viewHolder.tvTongtai.setVisibility(View.GONE);
                    showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(item.arrImg.get(0)), 150, 150), viewHolder.ivImg, optionsFile, 0);

                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();
                    param.width = m_nImgWH;
                    param.height = m_nImgWH;
                    viewHolder.liImgTextFrame.setLayoutParams(param);
                }

            }

            return convertView;
        }
    }

    /**
     * Cached child views of one list row, stored as the row's tag by getView.
     */
    public class ViewHolder {
        LinearLayout liFrame;
        LinearLayout liImgTextFrame;
        View vLine;

        RoundedImageView ivUser;
        ImageView ivImg;
        ImageView ivZan;

        TextView tvName;
        TextView tvDate;
        TextView tvContent;
        TextView tvTongtai;
    }
}
