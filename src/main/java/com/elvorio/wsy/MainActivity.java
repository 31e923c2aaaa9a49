/*
 * Main screen built on a TabHost with five tabs in fixed order: messages, contacts, discover, me
 * and the mall; the contacts page is built in code and the others are activities. onCreate
 * replaces any earlier main instance held in myglobal, picks the starting tab from notification
 * extras and may open a chat right away. A global receiver and a local one switch to tab 0, reload
 * the friend list and redraw the badges. The friend list is fetched each time the contacts tab is
 * shown or resumed, and the handler fills friendAdapter and arrFriendIdx in step so a row position
 * maps to a user index.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.faxian.SpListActivity;
import com.elvorio.wsy.haoyou.HaoyouSearchNewActivity;
import com.elvorio.wsy.haoyou.HaoyouShenqingListActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.LiaotianshiMainActivity;
import com.elvorio.wsy.qun.TuanduiMainActivity;
import com.elvorio.wsy.wode.WodeMainActivity;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

// 主界面：原生标签 消息(0) 通讯录(1) 发现(2) 我(3)，以及网页商城(4, TabActivity，显示时隐藏原生标签栏)
public class MainActivity extends MyBaseTabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	private TabHost tabHost;
	/**
	 * One badge per tab in addTab order; redrawBadge only updates the first three.
	 */
	private ArrayList<TextView> arrBadge = new ArrayList<TextView>();
	private ArrayAdapter<String> friendAdapter;
	/**
	 * Kept parallel with friendAdapter's rows: row i belongs to user arrFriendIdx.get(i).
	 */
	private ArrayList<Long> arrFriendIdx = new ArrayList<Long>();

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent it) {
			if (it.getAction().equals("com.elvorio.wsy.action.ShowTabbar"))
				tabHost.setCurrentTab(0);
			else if (it.getAction().equals(GlobalConst.BROADCAST_HAOYOU_LIEBIAO_REFRESH))
				getFriendList();
			// Runs for every registered action, including the ones that have no branch above.
			redrawBadge();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Only one main screen is kept: a previous instance is finished before this one takes its
		// place.
		if (myglobal.mainActivity != null)
			myglobal.mainActivity.finish();
		myglobal.mainActivity = this;

		Intent it = getIntent();
		Intent itMall = new Intent(this, TabActivity.class);
		// Login return extras are handed on to the mall tab's activity.
		itMall.putExtra("login_return_url", it.getStringExtra("login_return_url"));
		itMall.putExtra("login_return_data", it.getStringExtra("login_return_data"));
		tabHost = getTabHost();
		addTab(R.string.tab_xiaoxi, new Intent(this, xiaoxiActivity.class));
		// A null intent makes addTab build the contacts page with a content factory.
		addTab(R.string.tab_tongxunlu, null);
		addTab(R.string.tab_faxian, new Intent(this, SpListActivity.class));
		addTab(R.string.tab_wode, new Intent(this, WodeMainActivity.class));
		addTab(R.string.tab_shangcheng, itMall);
		tabHost.setOnTabChangedListener(this);

		// 通知栏进入: IT_KEY_SUCAIKU_NOTIFY 1 素材(发现); 2 towhere 1 消息(打开聊天) 2 通讯录 3 我
		int notify = it.getIntExtra("IT_KEY_SUCAIKU_NOTIFY", 0);
		// notify 1 opens discover (2); notify 2 maps towhere 0..3 to tabs 4, 0, 1, 3, e.g. towhere
		// 2 opens contacts (1); otherwise IT_KEY_1 picks the tab, defaulting to the mall (4).
		tabHost.setCurrentTab(notify == 1 ? 2 : notify == 2 ? new int[] { 4, 0, 1, 3 }[it.getIntExtra("towhere", 0)] : it.getIntExtra("IT_KEY_1", 4));
		NewsItem item = it.getParcelableExtra("sel_item");
		if (item != null) {
			// pushType 105 opens the platform chat and sets pingtaiTab; any other item opens the
			// chat window for that item.
			if (item.pushType == 105) {
				myglobal.pingtaiTab = true;
				startActivity(new Intent(this, pingtaiActivity.class));
			} else
				startActivity(new Intent(this, chattingActivity.class).putExtra("sel_item", item));
		}

		IntentFilter filter = new IntentFilter("com.elvorio.wsy.action.ShowTabbar");
		filter.addAction("com.elvorio.wsy.action.RedrawMessageCount");
		filter.addAction("com.elvorio.wsy.action.RedrawPingtaiMessageCount");
		filter.addAction("com.elvorio.wsy.action.xinpengyou_shenqing");
		filter.addAction("com.elvorio.wsy.action.sucai_refresh_now");
		filter.addAction("com.elvorio.wsy.action.sucai_refresh");
		// Both receivers are removed again in onDestroy.
		registerReceiver(receiver, filter);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(GlobalConst.BROADCAST_HAOYOU_LIEBIAO_REFRESH));
		redrawBadge();
	}

	private void addTab(int title, Intent content) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator_web, null);
		((TextView) v.findViewById(R.id.ivTabTitle)).setText(title);
		// The badge is stored at the same index as its tab.
		arrBadge.add((TextView) v.findViewById(R.id.tvTabBadge));
		// The title string id doubles as the tab tag.
		TabHost.TabSpec spec = tabHost.newTabSpec("" + title).setIndicator(v);
		if (content != null)
			spec.setContent(content);
		else
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return createContactsView();
				}
			});
		tabHost.addTab(spec);
	}

	// 通讯录页: 搜索、好友申请、聊天室、我的团队 (tag 为下标) 和好友列表
	private View createContactsView() {
		View v = getLayoutInflater().inflate(R.layout.tab_contacts, null);
		// onClick turns each view's tag into an index into its activity array, so these tags must
		// be the strings "0" to "3" in the same order.
		for (int id : new int[] { R.id.tvSearch, R.id.tvNewFriend, R.id.tvLiaotianshi, R.id.tvTuandui })
			v.findViewById(id).setOnClickListener(this);
		ListView lvFriends = (ListView) v.findViewById(R.id.lvFriends);
		friendAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lvFriends.setAdapter(friendAdapter);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// pos indexes arrFriendIdx, which the handler fills in the same order as the
				// adapter rows.
				startActivity(new Intent(mContext, YonghuZhiliaoActivity.class).putExtra("IT_KEY_IDX", arrFriendIdx.get(pos)));
			}
		});
		return v;
	}

	@Override
	public void onClick(View v) {
		Class<?>[] cls = { HaoyouSearchNewActivity.class, HaoyouShenqingListActivity.class, LiaotianshiMainActivity.class, TuanduiMainActivity.class };
		// The tag must be a String holding the index, or the cast or parse throws.
		startActivity(new Intent(this, cls[Integer.parseInt((String) v.getTag())]));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tabHost.getCurrentTab() == 1) // 从好友申请、资料页回来: 好友或备注可能已变
			getFriendList();
	}

	@Override
	public void onTabChanged(String tabId) {
		int id = tabHost.getCurrentTab();
		// The mall tab hides the native tab bar; every other tab shows it again.
		getTabWidget().setVisibility(id == 4 ? View.GONE : View.VISIBLE);
		if (id == 1)
			getFriendList();
	}

	private void getFriendList() {
		CallUtils.getMsgFriendList api = RetrofitUtils.createApi(this, CallUtils.getMsgFriendList.class);
		// The reply reaches handler, which rebuilds the list.
		RetrofitUtils.Request(this, CallUtils.getMsgFriendList, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(this, "wsy_getui_cid")), handler);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Parsing happens before the lists are cleared, so a bad reply leaves the previous
				// list on screen.
				JSONArray arr = JSON.parseObject(msg.getData().getString("content")).getJSONArray("list");
				friendAdapter.clear();
				arrFriendIdx.clear();
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					arrFriendIdx.add(obj.getLong("userIdx"));
					// A valid friend remark is shown in place of the user name.
					friendAdapter.add(MyUtil.isValid(obj.getString("friendComment")) ? obj.getString("friendComment") : obj.getString("userName"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 标签徽标: 未读消息、新朋友申请、新素材
	private void redrawBadge() {
		// Counts for tabs 0 to 2: unread chat messages plus platform messages, new friend requests
		// and new discover items.
		int[] cnt = { DBUtil.getTotalUnreadCount(this, myglobal.user.getUserIdx()) + myglobal.pingtaiNewCount,
				UtilsMe.getXinpengyouBadge(this), UtilsMe.getFaxianBadge(this) };
		for (int i = 0; i < cnt.length; i++) {
			arrBadge.get(i).setVisibility(cnt[i] > 0 ? View.VISIBLE : View.GONE);
			// Counts above 99 show "99", e.g. 150 shows "99"; zero hides the badge.
			arrBadge.get(i).setText(cnt[i] <= 99 ? "" + cnt[i] : "99");
		}
	}

	@Override
	protected void onDestroy() {
		// Only clears the global reference if a newer main screen has not already replaced it.
		if (myglobal.mainActivity == this)
			myglobal.mainActivity = null;
		unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
