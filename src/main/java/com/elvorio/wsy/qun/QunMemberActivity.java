/*
 * Shows the members of one group, lets the user filter them by name, and lets the group's creator
 * add members or swipe-delete them. getGroupMember sends a request tagged 65, and the handler
 * rebuilds arrItems from the reply's memberList. performFilter then copies the matching members
 * into arrFilteredItems, which is the only list the adapter and the click listeners read. Add and
 * delete requests go through addDelMsgGroupUser. On success the handler either reloads the list
 * (after an add) or removes the member locally (after a delete), using operateType and
 * sel_position, which are set before the request is sent. Leaving through returnResult reports
 * RESULT_OK only if the membership changed.
 */
package com.elvorio.wsy.qun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.GroupMemberItem;
import com.elvorio.wsy.wode.MyInfoActivity;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.CustEditTextWithDelete;

/**
 * Every request reply arrives on the single handler field, and the "type" value in the reply's
 * data bundle selects which branch parses it.
 */
public class QunMemberActivity extends MyBaseActivity2 {

    PullToRefreshSwipeMenuListView lvList;
    CustEditTextWithDelete etKeyword;
    /**
     * The full member list from the last successful fetch; it is also handed unfiltered to
     * SelectMemberActivity when adding members.
     */
    public ArrayList<GroupMemberItem> arrItems = new ArrayList<GroupMemberItem>();
    /**
     * The subset of arrItems whose names contain the keyword. Adapter positions, swipe positions
     * and sel_position all index into this list, not into arrItems.
     */
    public ArrayList<GroupMemberItem> arrFilteredItems = new ArrayList<GroupMemberItem>();
    ListAdapter adapter = null;

    String keyword = "";

    /**
     * Read from the IT_KEY_IDX extra, defaulting to 0, and sent as a decimal string with every
     * request.
     */
    long m_lGroupIdx = 0;
    // 创建者idx
    long m_lMakerIdx = 0;
    /**
     * Defaults to -1 when the extra is missing. Only 0 and 1 pick an add/delete API and a profile
     * screen; any other value gets neither.
     */
    int m_nGroupType;
    /**
     * Index in arrFilteredItems of the row chosen for deletion. It is read again by the confirm
     * button and by the delete reply, both of which run later.
     */
    int sel_position;

    // 群成员有变更时回传结果
    boolean m_bChengyuanChanged = false;

    /**
     * True from sending a fetch until any handler message arrives, including add/delete replies,
     * because handleMessage clears it unconditionally.
     */
    private boolean m_bIsGetting = false;

    //0表示在添加成员 1表示在删除
    public final static int TYPE_ADD = 0;
    public final static int TYPE_DELETE = 1;
    /**
     * The last add/delete sent, -1 before any. The shared 58/59 reply branch reads it to decide
     * between reloading and removing locally.
     */
    private int operateType = -1;
    /**
     * Request code under which onActivityResult expects the member selection.
     */
    private final int REQ_ADD_MEMEBER = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qun_member);

        m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
        m_lGroupIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        m_lMakerIdx = getIntent().getLongExtra("IT_KEY_1", 0);

        initView();
        initListViewListener();
        initEditTextListener();

        // The first load shows the waiting view; it also sets m_bIsGetting, so the onResume that
        // follows onCreate does not fetch a second time.
        getGroupMember(true);
    }

    @Override
    protected void onResume() {
        // Each later return to this screen refetches silently, unless a fetch is still
        // outstanding.
        if(!m_bIsGetting) {
            getGroupMember(false);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard from the search field before the screen goes to the background.
        Utils.hideKeyboard(mContext, etKeyword);
        super.onPause();
    }

    /**
     * In the option-button condition, && binds tighter than ||. So the plus button is hidden for
     * any nonzero group type, and for type 0 unless the creator id equals the current user. For
     * example, type 0, creator 7 and user 7 shows it; type 0, creator 7 and user 9 hides it.
     */
    void initView() {
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan));

        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);

        // 群类型为0且创建者是自己时，显示增加按钮
        if(m_nGroupType == 0 && m_lMakerIdx != myglobal.user.getUserIdx() || m_nGroupType != 0) {
            ((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
        }else {
            ((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
            ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent it = new Intent(mContext, SelectMemberActivity.class);
                    it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
                    it.putExtra("IT_KEY_TYPE", SelectMemberActivity.TYPE_ADD_GROUP_MEMBER);
                    // Passes the whole unfiltered arrItems, not the filtered view.
                    it.putExtra("IT_KEY_ARRAY", arrItems);
                    // The selection comes back through onActivityResult under REQ_ADD_MEMEBER.
                    startActivityForResult(it, REQ_ADD_MEMEBER);
                }
            });
        }

        etKeyword = (CustEditTextWithDelete)findViewById(R.id.etKeyword);
        lvList = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);

        // The progress overlay is raised above the list but stays hidden until showWaitingView
        // runs.
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }


    /**
     * Creates and attaches the adapter once; afterwards it only notifies, because the adapter
     * reads arrFilteredItems directly.
     */
    private void setAdapter() {
        if(adapter == null) {
            adapter = new ListAdapter(this);
            lvList.setAdapter(adapter);
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    void initListViewListener() {
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create different menus depending on view type
                switch (menu.getViewType()) {
                    // create menu of type 0
                    case 0:
                        // Only rows of view type 0 get the delete menu. getItemViewType returns 0
                        // only for non-creator rows while the current user is the creator, so
                        // every other row has no swipe action.
                        createMenuShanchu(menu);
                        break;
                }
            }
        };
        // set creator
        lvList.setMenuCreator(creator);

        lvList.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            // The two-argument AlertDialog.Builder constructor with a theme needs API level 11,
            // which is why the NewApi lint warning is suppressed here.
            @SuppressLint("NewApi") @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {

                // swipe menu item click appear
                switch (index) {
                    // Index 0 is the single delete item added by createMenuShanchu.
                    case 0:
                        // 在自己是群主，并且点击的不是群主本人的情况下，才能进行删除操作（两个条件必须同时满足）。
                        if(position < arrFilteredItems.size() && m_lMakerIdx == myglobal.user.getUserIdx()) {
                            // The creator's own row is refused with a toast, although it normally
                            // has no menu because its view type is -1.
                            if(arrFilteredItems.get(position).userIdx == m_lMakerIdx) {
                                shortToast(mContext, getString(R.string.msg_buneng_shanchu_qunzhu));
                            }else {
                                // Stored because the dialog's confirm callback runs after this
                                // method has returned.
                                sel_position = position;
                                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                                alert_confirm.setTitle(getString(R.string.label_tishi));
                                alert_confirm.setMessage(getString(R.string.msg_niyaoquedingshanchu_gaiyonghuma)).setCancelable(false).setPositiveButton(getString(R.string.label_queding),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The bounds are checked again because the list may
                                                // have been refiltered or reloaded while the dialog
                                                // was open.
                                                if(sel_position < arrFilteredItems.size()) {
                                                    GroupMemberItem item = arrFilteredItems.get(sel_position);
                                                    operateType = TYPE_DELETE;
                                                    // Sends a single member id as a string, with type 1
                                                    // meaning delete.
                                                    addDelMsgGroupUser(operateType, "" + item.userIdx);
                                                }
                                            }
                                        }
                                ).setNegativeButton(getString(R.string.label_quxiao),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel just dismisses the dialog; no state
                                                // changes.
                                                return;
                                            }
                                        });
                                AlertDialog alert = alert_confirm.create();
                                alert.show();
                            }
                        }
                        break;
                }

                return;
            }
        });

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // The click position here counts one row before the data, so pos 1 maps to
                // arrFilteredItems[0]. The swipe-menu position above is used without this shift.
                int position = pos - 1;
                if (position >= 0 && position < arrFilteredItems.size()) {
                    GroupMemberItem item = arrFilteredItems.get(position);

                    // 単に自分の情報
                    if (item.userIdx == myglobal.user.getUserIdx()) {
                        // Tapping your own row always opens your own profile, whatever the group
                        // type.
                        Intent it = new Intent(mContext, MyInfoActivity.class);
                        startActivity(it);
                    } else if (m_nGroupType == 1) {
                        // Other members of a type 1 group open YonghuZhiliaoActivity with their
                        // id.
                        Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
                        it.putExtra("IT_KEY_IDX", item.userIdx);
                        startActivity(it);
                    } else if (m_nGroupType == 0) {
                        // Other members of a type 0 group open TuanduiYonghuZhiliaoActivity
                        // instead.
                        Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
                        it.putExtra("IT_KEY_IDX", item.userIdx);
                        startActivity(it);
                    }
                }
            }
        });
        // Pulling does nothing; the list only changes through fetches, deletes and filtering.
        lvList.setPullRefreshEnable(false);
        lvList.setPullLoadEnable(false);

        // Attaches the adapter while the lists are still empty; the first reply fills them.
        setAdapter();
    }

    private void createMenuShanchu(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // The 95 dp menu width is converted to pixels for the current screen density.
        deleteItem.setWidth(MyUtil.convertDipToPixels(this.mContext, 95f));
        deleteItem.setTitle(getString(R.string.label_shanchu));
        deleteItem.setTitleSize(15);
        deleteItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(deleteItem);
    }

    void initEditTextListener() {
        etKeyword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Refilters on every keystroke, using the untrimmed text.
                performFilter(s);
            }
        });
    }

    /**
     * Rebuilds arrFilteredItems from arrItems with a case-sensitive substring match; an empty
     * keyword keeps everyone. For example, the keyword "an" keeps "Zhang" but not "AN".
     */
    void performFilter(CharSequence s)
    {
        keyword = s.toString();
        arrFilteredItems.clear();

        for (int i = 0; i < arrItems.size(); i++) {
            if (keyword.length() == 0 || (arrItems.get(i).userName.contains(keyword))) {
                arrFilteredItems.add(arrItems.get(i));
            }
        }

        // Refreshes the list, or creates the adapter if it does not exist yet.
        setAdapter();
    }

    /**
     * Caches the row's views in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView tvItemName;
        ImageView ivItemIcon;
        ImageView ivItemArrow;
    }

    /**
     * Reads the outer arrFilteredItems, so any change to that list must be followed by setAdapter
     * or notifyDataSetChanged.
     */
    public class ListAdapter extends BaseAdapter {
        private Context mContext;
        public ListAdapter (Context context)
        {
            mContext = context;
        }

        @Override
        public int getCount() {
            return arrFilteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the member; no code here calls getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // One declared type, but getItemViewType returns either 0 or -1. Android treats -1 as
            // an ignored view type, so those rows are not handed to the recycler.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with the current user being creator 7, the row for user 7 gives -1 and
            // the row for user 9 gives 0. If the current user is 9 and the creator is 7, every row
            // gives -1 and no row can be swiped.
            return m_lMakerIdx  == myglobal.user.getUserIdx() ?  (arrFilteredItems.get(position).userIdx == m_lMakerIdx ? -1 : 0) :  -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();

                v = vi.inflate(R.layout.list_item_group_list, parent, false);
                holder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
                holder.ivItemIcon = (ImageView) v.findViewById(R.id.ivItemIcon);
                holder.ivItemArrow = (ImageView) v.findViewById(R.id.ivItemArrow);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The arrow in the shared row layout is always hidden on this screen.
            holder.ivItemArrow.setVisibility(View.GONE);

            GroupMemberItem item = arrFilteredItems.get(position);            holder.tvItemName.setText(item.userName);
            // Loads the member's portrait by user id into the row icon with the base class's
            // portrait options.
            showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), holder.ivItemIcon, optionsPortrait, 0);

            return v;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar back button takes the same exit path as the hardware back key.
            case R.id.btnBack:
                returnResult();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so the result flag is applied before finishing.
        returnResult();
    }

    private void returnResult() {
        if(m_bChengyuanChanged) {
            // Without a change no result is set, so the caller receives the default
            // RESULT_CANCELED.
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or data-less returns are ignored.
        if(resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQ_ADD_MEMEBER:
                    String selIdxs = data.getStringExtra("IT_KEY_1");
                    // A null or empty selection sends nothing.
                    if(selIdxs != null && !selIdxs.equals("")) {
                        operateType = TYPE_ADD;
                        addDelMsgGroupUser(operateType, "" + selIdxs);
                    }
                    break;
            }
        }
    }

    /**
     * Fetches the member list, tagged 65 for the handler; ifShow only decides whether the waiting
     * overlay appears.
     */
    private void getGroupMember(boolean ifShow) {
        CallUtils.getGroupMember get = RetrofitUtils.createApi(mContext, CallUtils.getGroupMember.class);
        RetrofitUtils.Request(mContext, 65, get.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lGroupIdx + "", m_nGroupType + ""), handler);
        m_bIsGetting = true;
        if(ifShow) {
            showWaitingView();
        }
    }

    private void addDelMsgGroupUser(int type, String m_strIdx) {
        // Group type 0 uses addDelGroupUser, tagged 59, and type 1 uses addDelMsgGroupUser, tagged
        // 58; type is sent as "0" for add and "1" for delete.
        if (m_nGroupType == 0) {
            CallUtils.addDelGroupUser request = RetrofitUtils.createApi(mContext, CallUtils.addDelGroupUser.class);
            RetrofitUtils.Request(mContext, 59, request.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lGroupIdx + "", m_strIdx, type + ""), handler);
        }else if (m_nGroupType == 1) {
            CallUtils.addDelMsgGroupUser request = RetrofitUtils.createApi(mContext, CallUtils.addDelMsgGroupUser.class);
            RetrofitUtils.Request(mContext, 58, request.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), m_lGroupIdx + "", m_strIdx, type + ""), handler);
        }
        // Shown for every call; the handler hides it on the next reply.
        showWaitingView();
    }

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Replies arriving with no context are dropped without touching the views.
            if(mContext == null)
                return;
            // Any reply hides the overlay, whether it is for a fetch or for an add/delete.
            hideWaitingView();

            m_bIsGetting = false;

            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString(
                    "content");
            JSONObject jsContentObj = null;

            // A state of 1 is kept as the network error. Any other state becomes 0 only if the
            // content parses to a JSON object, otherwise 2. For example, content {"result":"1"}
            // gives 0, and unparseable text gives 2.
            if(state != 1){
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if(jsContentObj != null) {
                        state = 0;
                    }
                } catch (Exception e) {
                    state = 2;
                }
            }
            if(state == 1){
                Toast.makeText(mContext,
                        R.string.error_msg_network, Toast.LENGTH_SHORT)
                        .show();
            }
            else if (state == 2) {
                Toast.makeText(mContext,
                        R.string.error_msg_content, Toast.LENGTH_SHORT)
                        .show();
            } else {

                switch (type) {
                    case 65:
                        try {
                            String result = jsContentObj.getString("result");
                            // Only the string "1" counts as success; otherwise the server's msg
                            // text is shown.
                            if(result != null && result.equals("1")) {
                                JSONArray jsonArr = null;
                                JSONObject jsMyItemObj = null;

                                // Cleared first, so a reload replaces the list instead of
                                // appending to it.
                                arrItems.clear();
                                jsonArr = (JSONArray) jsContentObj.get("memberList");
                                for (int i = 0; i < jsonArr.size(); i++) {
                                    jsMyItemObj = (JSONObject) jsonArr.get(i);

                                    GroupMemberItem item = new GroupMemberItem();
                                    item.setPropertys(jsMyItemObj);
                                    arrItems.add(item);
                                }

                                ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan) + "(" + arrItems.size() + ")");

                                // Reapplies the typed keyword to the new list; the title count
                                // just above is the unfiltered total.
                                performFilter(etKeyword.getText().toString().trim());
                            }else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext,
                                    R.string.error_msg_content, Toast.LENGTH_SHORT)
                                    .show();
                            e.printStackTrace();
                        }

                        break;
                    case 59:
                    // Add and delete replies from both APIs share one success path.
                    case 58:
                        try {
                            String result = jsContentObj.getString("result");
                            if(result != null && result.equals("1")) {
                                // Makes returnResult report RESULT_OK when the screen is left.
                                m_bChengyuanChanged = true;

                                if(operateType == TYPE_ADD) {
                                    shortToast(mContext, getString(R.string.msg_tianjia_chenggong));

                                    // After an add only the ids are known locally, so the whole
                                    // list is fetched again without the overlay.
                                    getGroupMember(false);
                                }else if(operateType == TYPE_DELETE){
                                    shortToast(mContext, getString(R.string.msg_shanchu_chenggong));

                                    // The removed member is found through the stored filtered
                                    // index, and that same object is then removed from arrItems.
                                    if(sel_position < arrFilteredItems.size()) {
                                        GroupMemberItem item = arrFilteredItems.get(sel_position);
                                        arrItems.remove(item);
                                    }

                                    ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan) + "(" + arrItems.size() + ")");
                                    // Rebuilds the filtered list after the local removal so the
                                    // deleted row disappears.
                                    performFilter(etKeyword.getText().toString().trim());
                                }
                            }else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext,
                                    R.string.error_msg_content, Toast.LENGTH_SHORT)
                                    .show();
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };
}
