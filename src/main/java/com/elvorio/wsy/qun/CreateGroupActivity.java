/*
 * Lets the user pick people from a list fetched from the server and create a group chat with them.
 * onCreate reads the group type from the intent and requests one of two lists, and the shared
 * handler parses each reply into arrMemberItems plus an optional patItem. It then sorts them by a
 * pinyin-derived key and builds the adapter. Typing in the keyword box rebuilds
 * arrFilteredMemberItems, which is what the indexable list shows, and tapping a row toggles
 * isCheck on the same FriendItem objects. The confirm button joins the checked user indexes, asks
 * for a group name and sends a create request whose reply opens the new chat.
 */
package com.elvorio.wsy.qun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.FriendItem;
import com.elvorio.wsy.items.NewsItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.selrivo.EmojiFilter;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class CreateGroupActivity extends MyBaseActivity2 {
    EditText	etKeyword;
    IndexableListView lvList;
    /**
     * Stays null until the first list reply reaches initFriendArray, so performFilter checks for
     * null before notifying it.
     */
    IndexListAdapter	adapter = null;

    /**
     * Trimmed filter text from the most recent performFilter call.
     */
    String key = "";
    /**
     * Caches a row's child views so getView can reuse a recycled row without looking each view up
     * again; it is stored as the row's tag.
     */
    public class ViewHolder {
        RoundedImageView ivItemIcon = null;
        LinearLayout loAlpha = null;
        TextView tvAlpha = null;
        ImageView ivSelected = null;
        TextView tvName = null;
        ImageView	ivLevel = null;
        TextView tvParent = null;
    }

    /**
     * Full list parsed from the server reply and sorted once; onClick reads selections from here,
     * not from the filtered list.
     */
    ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
    /**
     * Rows currently shown, in list-position order; it holds the same objects as arrMemberItems,
     * so toggling isCheck here is seen by onClick.
     */
    ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
    /**
     * Optional extra entry built from "patInfo"; it is kept out of arrMemberItems and, when it
     * matches the filter, always comes first in the filtered list.
     */
    FriendItem	patItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        // A missing extra yields -1 and the screen closes at once; 0 and 1 choose which list
        // request is sent, and any other value sends no request.
        m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
        if (m_nGroupType == -1) finish();

        else {
            initView();
            initListener();

            if (m_nGroupType == 1) {
                CallUtils.getMsgFriendList getMsgFriendList = RetrofitUtils.createApi(this.mContext, CallUtils.getMsgFriendList.class);
                // The request code 27 tags the reply so handleMessage routes it to the
                // list-loading branch it shares with code 41.
                RetrofitUtils.Request(this.mContext,   27, getMsgFriendList.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
            }
            else if (m_nGroupType == 0) {
                CallUtils.getFriendList getFriendList = RetrofitUtils.createApi(this.mContext, CallUtils.getFriendList.class);
                RetrofitUtils.Request(this.mContext,   41, getFriendList.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
            }

            // Shown after the request is queued; handleMessage hides it at the start of every
            // reply, success or error.
            showWaitingView();
        }
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard tied to the keyword box before the activity pauses.
        Utils.hideKeyboard(mContext, etKeyword);
        super.onPause();
    }

    void initView()
    {
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_chuangjian_qunliao));
        ((TextView)findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
        ((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_queren));

        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);

        etKeyword = (EditText)findViewById(R.id.etKeyword);

        lvList = (IndexableListView)findViewById(R.id.lvList);

        waitingBox = (RelativeLayout) this.findViewById(R.id.section_progress);
        // Brought to the front so the progress overlay draws above the list; it stays hidden until
        // a request starts.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    void initListener()
    {
        // Fast scroll gets its letter index from the adapter's SectionIndexer methods.
        lvList.setFastScrollEnabled(true);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {

                // The position indexes the filtered list, which changes with each keystroke, so it
                // is bounds-checked before use.
                if ( pos >= 0 && pos < arrFilteredMemberItems.size()) {
                    FriendItem item = arrFilteredMemberItems.get(pos);
                    if ( item != null ) {
                        // Flips between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
                        item.isCheck = 1 - item.isCheck;

                        // Updates the check image that getView last bound to this item, so the row
                        // changes without rebuilding the list.
                        if ( item.isCheck == 1 ) item.ivCheck.setImageResource(R.drawable.icon_check2_on);
                        else item.ivCheck.setImageResource(R.drawable.icon_check2_off);
                    }
                }
            }
        });

        etKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every text change; the other two callbacks do nothing.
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

    /**
     * Must run only after arrMemberItems (and patItem, if any) are filled, because it sorts that
     * list and then shows everything through an empty filter.
     */
    void initFriendArray()
    {
        adapter = new IndexListAdapter(this);
        lvList.setAdapter(adapter);

        // Sorting happens before filtering so the filtered list keeps sorted order, which the
        // letter headers in getView depend on.
        sortArrayByPinyin(arrMemberItems);

        performFilter("");
    }

    /**
     * Builds the sort key for a name: each character above 128 is replaced by its first pinyin
     * reading in lower case without tone, other characters are copied, and the result is
     * upper-cased, so "Tom2" becomes "TOM2".
     */
    String cn2Spell(String chinese) {

        StringBuffer pybf = new StringBuffer();

        char[] arr = chinese.toCharArray();

        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();

        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);

        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        for (int i = 0; i < arr.length; i++) {
            // Characters above 128 that have no pinyin reading return a null array and add nothing
            // to the key.
            if (arr[i] > 128) {
                try {
                    String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i],
                            defaultFormat);
                    if (sss != null) {
                        pybf.append(sss[0]);// 取第一个读音
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pybf.append(arr[i]);
            }
        }

        // A key left empty, for example from an empty name, becomes "#" so later charAt(0) calls
        // in getView and getPositionForSection always have a character.
        if ("".equals(pybf.toString().toUpperCase())) pybf.append("#");
        return pybf.toString().toUpperCase();
    }

    /**
     * Rebuilds the visible list by case-sensitive substring match on title or userName; the key
     * "an" matches the title "Dan" but not "DAN".
     */
    void performFilter(CharSequence s)
    {
        arrFilteredMemberItems.clear();

        // Trimming means a whitespace-only entry shows the whole list.
        key = s.toString().trim();

        // patItem is checked separately and added ahead of the sorted members.
        if ( patItem != null && (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key)) ) {
            arrFilteredMemberItems.add(patItem);
        }

        for ( int i = 0 ; i < arrMemberItems.size(); i++ ) {
            if ( key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key)){
                arrFilteredMemberItems.add(arrMemberItems.get(i));
            }
        }

        // the adapter only exists once the member list has been loaded
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Sorts in place with the default-locale Collator on userEnName; since cn2Spell upper-cases
     * that key, "ALEX" sorts before "ANNA" and "BOB".
     */
    void sortArrayByPinyin(ArrayList<FriendItem> arrItems)
    {
        Comparator myComparator = new Comparator<FriendItem>() {
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(FriendItem object1, FriendItem object2) {
                //比较FriendItem的userEnName
                return collator.compare(object1.userEnName, object2.userEnName);
            }
        };
        Collections.sort(arrItems, myComparator);
    }

    public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Index letters for fast scroll: position 0 is "#", which getPositionForSection matches
         * against digits, and positions 1 to 26 are the letters.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private Context mContext;

        public IndexListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Binds one row: check image, shown name, avatar and a letter header. The header appears
         * on the first row, on the row after patItem, or where the first letter of the key
         * changes; the order "ALEX", "ANNA", "BOB" shows A on row 0, none on row 1 and B on row 2.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // A position past the filtered list returns the given convertView unchanged.
            if (position < arrFilteredMemberItems.size() ) {
                View v = convertView;
                ViewHolder viewHolder;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_item_contacts, null);

                    viewHolder = new ViewHolder();

                    viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
                    viewHolder.loAlpha = (LinearLayout)v.findViewById(R.id.loAlpha);
                    viewHolder.tvAlpha = (TextView)v.findViewById(R.id.tvAlpha);
                    viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
                    viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
                    viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
                    viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
                    v.setTag(viewHolder);
                }
                else{
                    viewHolder = (ViewHolder)v.getTag();
                }

                FriendItem item = arrFilteredMemberItems.get(position);

                if ( item != null) {
                    if ( item.isCheck == 1 )
                        viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
                    else
                        viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
                    // Rows are recycled, so this reference is refreshed on every bind; the click
                    // handler then updates the check image of the row now showing this item.
                    item.ivCheck = viewHolder.ivSelected;

                    // Prefers title and falls back to userName, the same choice cn2Spell was
                    // given, so the header letter matches the shown name.
                    viewHolder.tvName.setText(MyUtil.isValid(item.title)?item.title:item.userName);

                    if ( MyUtil.isValid(item.patName) ) {
                        viewHolder.tvParent.setVisibility(View.GONE);
                        viewHolder.tvParent.setText("（" + getString(R.string.label_tuijianren) + "："+item.patName+"）");

                    } else viewHolder.tvParent.setVisibility(View.GONE);

                    // isParent is set only on patItem in the handler; that row gets no letter
                    // header and the grade_0 icon.
                    if ( item.isParent ) {
                        viewHolder.loAlpha.setVisibility(View.GONE);

                        showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivItemIcon, optionsPortrait, 0);

                        viewHolder.ivLevel.setVisibility(View.GONE);
                        viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
                    } else {
                        showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivItemIcon, optionsPortrait, 0);

                        viewHolder.ivLevel.setVisibility(View.GONE);
                        // The first row always starts a letter group.
                        if ( position == 0)
                        {
                            viewHolder.loAlpha.setVisibility(View.VISIBLE);
                            viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                        } else {
                            FriendItem prevItem = arrFilteredMemberItems.get(position-1);
                            // patItem has no header of its own, so the first member after it
                            // always shows one.
                            if ( prevItem.isParent ) {
                                viewHolder.loAlpha.setVisibility(View.VISIBLE);
                                viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                            }
                            else {
                                String preName = prevItem.userEnName;
                                String curName = item.userEnName;
                                // A new header is shown only when StringMatcher.match reports that
                                // the first characters of this and the previous key differ.
                                if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
                                    viewHolder.loAlpha.setVisibility(View.VISIBLE);
                                    viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
                                } else
                                    viewHolder.loAlpha.setVisibility(View.GONE);
                            }
                        }

                        // A member with the same userIdx as patItem also gets the grade_0 image
                        // and others get grade_1; the level view stays GONE either way.
                        if ( patItem != null && patItem.userIdx == item.userIdx )
                            viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
                        else
                            viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
                    }
                }

                convertView = v;
            }
            return convertView;
        }

        public int getCount() { return arrFilteredMemberItems.size();}

        public Object getItem(int position) {
            return arrFilteredMemberItems.get(position);
        }

        /**
         * The position doubles as the row id.
         */
        public long getItemId(int position) {
            return position;
        }

        public void free() {
            arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
            mContext = null;
        }

        /**
         * Searches from the requested section back toward 0 and returns the first row whose key
         * starts with that section's letter; section 0 matches keys starting with a digit 0 to 9.
         * With no "C" keys and the first "B" key at row 4, section 3 moves on to section 2 and
         * returns 4; with no match anywhere it returns 0.
         */
        public int getPositionForSection(int section) {

            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {

                    String name = arrFilteredMemberItems.get(j).userEnName;
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        public int getSectionForPosition(int position) {
            return 0;
        }

        public Object[] getSections() {
            // Turns each character of mSections into a one-letter string for the fast-scroll
            // overlay.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }
    }

    /**
     * Comma-separated userIdx values of the checked people, rebuilt on each confirm press and sent
     * with the create request.
     */
    String selIdxs = "";
    /**
     * Kept so the reply handler can name the new chat entry.
     */
    String groupName;
    /**
     * 0 or 1 from the intent; it chooses the list request, the reply key, the create request and
     * the new entry's chatType.
     */
    int		m_nGroupType = 0;
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {

            case R.id.btnBack:
                finish();
                break;
            case R.id.loOption:

                // Reset first so repeated presses don't add indexes twice.
                selIdxs = "";

                // patItem is included only when checked and its userIdx is nonzero, and it always
                // leads the list.
                if ( patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1)
                    selIdxs = "" + patItem.userIdx;


                // Walks arrMemberItems rather than the filtered list, so people checked and then
                // hidden by the filter are still included; with patItem 3 and members 5 and 9
                // checked the result is "3,5,9".
                for ( int i = 0 ; i < arrMemberItems.size(); i++) {
                    if ( arrMemberItems.get(i).isCheck == 1)
                    {
                        if (selIdxs.equals("")) selIdxs = "" + arrMemberItems.get(i).userIdx;
                        else selIdxs += "," + arrMemberItems.get(i).userIdx;
                    }
                }

                // With nothing checked selIdxs stays empty, so a toast is shown and no dialog
                // opens.
                if ( MyUtil.isEmpty(selIdxs) ) {
                    Toast.makeText(mContext, getString(R.string.msg_qingxuanze_tuikaungyuan), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // Returns without opening the dialog while getThread_flag() is true.
                    if (getThread_flag()) break;

                    // get prompt view
                    LayoutInflater li = LayoutInflater.from(mContext);
                    View promptsView = li.inflate(R.layout.prompt, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( mContext);

                    alertDialogBuilder.setTitle( getString(R.string.label_chuangjian_qunliao) );
                    alertDialogBuilder.setView(promptsView);

                    TextView tvTitle = (TextView) promptsView.findViewById(R.id.tvTitle);
                    tvTitle.setText( getString(R.string.label_qingshuru_qunmingcheng) );
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    final EditText userInput = (EditText) promptsView.findViewById(R.id.etValue);
                    userInput.setText("");
                    // Not cancelable, so the dialog closes only through its two buttons.
                    alertDialogBuilder
                            .setCancelable(false)
                            .setNegativeButton( getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    MyUtil.setDialogCloseState(dialog, true);
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton( getString(R.string.label_queren), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // An empty or whitespace-only name shows a toast and returns
                                    // before any request, passing false to
                                    // MyUtil.setDialogCloseState instead of the true used on the
                                    // other paths.
                                    if ( userInput.getText().toString().trim().length() < 1) {
                                        Toast.makeText(mContext, getString(R.string.label_qingshuru_qunmingcheng), Toast.LENGTH_SHORT).show();
                                        MyUtil.setDialogCloseState(dialog, false);
                                        return;
                                    }

                                    // Emoji are filtered from the trimmed name, and the result is
                                    // kept for the reply handler.
                                    groupName = EmojiFilter.filterEmoji(userInput.getText().toString().trim());

                                    // Type 0 sends request code 43 and type 1 sends code 42; the
                                    // handler treats both replies the same way.
                                    if ( m_nGroupType == 0 ) {
                                        CallUtils.makeGroup makeGroup = RetrofitUtils.createApi(mContext, CallUtils.makeGroup.class);
                                        RetrofitUtils.Request(mContext,   43, makeGroup.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), groupName, selIdxs), handler);

                                    }
                                    else if (m_nGroupType == 1) {
                                        CallUtils.makeMsgGroup makeMsgGroup = RetrofitUtils.createApi(mContext, CallUtils.makeMsgGroup.class);
                                        RetrofitUtils.Request(mContext,   42, makeMsgGroup.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), groupName, selIdxs), handler);

                                    }

                                    showWaitingView();
                                    MyUtil.setDialogCloseState(dialog, true);
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives every reply on the main thread: it hides the progress overlay, turns the reply into
     * a state (1 network error, 2 bad content, 0 usable JSON) and routes usable replies by their
     * request code.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Stops early when the activity has no context.
            if (mContext == null) return;
            hideWaitingView();
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");			//1:网络错误，2:内容错误，0:正确
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;

            // Any state other than 1 is worked out again from the parse alone, so a reply that
            // parses to a non-null object is always treated as state 0.
            if ( state != 1)
            {
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) state = 0;
                    else state = 2;
                } catch (Exception e) {
                    state = 2;
                }
            }

            if (state == 1) {
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            } else if (state == 2) {
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            } else {
                switch (type) {
                    // On result "1" this creates a group entry for the new chat, stores it, sends
                    // a broadcast, opens the chat and closes this screen; otherwise it shows the
                    // server's msg text.
                    case 42:
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // The server's groupIdx becomes targetIdx, so the chat screen
                                // opens the new group.
                                long groupIdx = jsContentObj.getLongValue("groupIdx");

                                NewsItem newsItem = new NewsItem();
                                newsItem.isGroup = 1;
                                newsItem.userIdx = myglobal.user.getUserIdx();
                                newsItem.targetIdx = groupIdx;
                                newsItem.fileType = 0;
                                newsItem.name = groupName;
                                newsItem.content = "创建聊天";
                                newsItem.extra = "";
                                newsItem.msgDate = MyUtil.getNowTimestamp() + "";
                                newsItem.chatType = m_nGroupType;

                                // Saves the entry before the chat screen is started with the same
                                // NewsItem.
                                DBUtil.addNews(mContext, newsItem, 0);

                                // A broadcast with this action is sent before the chat opens.
                                Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
                                mContext.sendBroadcast(it);

                                Intent it1 = new Intent(mContext, chattingActivity.class);
                                it1.putExtra("sel_item", newsItem);
                                startActivity(it1);
                                // Finishing here means Back from the chat does not return to the
                                // picker.
                                finish();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    // Same handling as code 42 for the create request sent when m_nGroupType is 0.
                    case 43:
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                long groupIdx = jsContentObj.getLongValue("groupIdx");

                                NewsItem newsItem = new NewsItem();
                                newsItem.isGroup = 1;
                                newsItem.userIdx = myglobal.user.getUserIdx();
                                newsItem.targetIdx = groupIdx;
                                newsItem.fileType = 0;
                                newsItem.name = groupName;
                                newsItem.content = "创建聊天";
                                newsItem.extra = "";
                                newsItem.msgDate = MyUtil.getNowTimestamp() + "";
                                newsItem.chatType = m_nGroupType;

                                DBUtil.addNews(mContext, newsItem, 0);

                                Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
                                mContext.sendBroadcast(it);

                                Intent it1 = new Intent(mContext, chattingActivity.class);
                                it1.putExtra("sel_item", newsItem);
                                startActivity(it1);
                                finish();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    // Both list requests share this branch; the array key is chosen by
                    // m_nGroupType, not by the request code.
                    case 27:
                    case 41: {
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // Cleared so a repeat reply replaces the list instead of adding to
                                // it.
                                arrMemberItems.clear();

                                JSONArray jsonArr = null;
                                // Type 0 reads "friendList" and type 1 reads "list".
                                if ( m_nGroupType == 0 ) jsonArr = (JSONArray)jsContentObj.get("friendList");
                                else if ( m_nGroupType == 1 ) jsonArr = (JSONArray)jsContentObj.get("list");

                                for (int i = 0; i < jsonArr.size(); i++) {
                                    JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);

                                    FriendItem item = new FriendItem();
                                    item.setPropertys(jsMyItemObj);

                                    // The sort key is built from the same title-or-userName choice
                                    // that getView displays.
                                    item.userEnName = cn2Spell(MyUtil.isValid(item.title)?item.title:item.userName);

                                    arrMemberItems.add(item);
                                }

                                // "patInfo" is optional; without it patItem keeps its earlier
                                // value, which is null on the first load.
                                if ( jsContentObj.containsKey("patInfo") ){
                                    JSONObject patInfo = jsContentObj.getJSONObject("patInfo");
                                    if ( patInfo != null ){
                                        patItem = new FriendItem();

                                        patItem.setPropertys(patInfo);
                                        patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title)?patItem.title:patItem.userName);
                                        // Marks this entry for the separate handling in getView
                                        // and for the grade_0 comparison.
                                        patItem.isParent = true;
                                    }
                                }

                                // A new adapter is made for each list reply, which also sorts and
                                // shows the full list.
                                initFriendArray();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
}
