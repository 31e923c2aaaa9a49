/*
 * Builds a tab host from a JSON menu list kept by UtilsMe, which is refreshed from
 * MyGlobal.mainLinkInfo when that is set. Each "list" entry becomes a TabInfo and then a tab:
 * entries with a non-zero menuIdx open WebviewTabPageActivity with a title and URL, the rest open
 * BlankActivity. Selecting the last tab broadcasts a show-tabbar action and jumps back to the
 * first tab. The intent's "IT_KEY_1" picks the starting tab, which also receives the launching
 * intent's extras.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.selrivo.MyGlobal;

public class TabActivity extends MyBaseTabActivity {
	private TabHost tabHost;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions optionsPortrait = null;
	private ArrayList<TabInfo> arrTab = new ArrayList<TabInfo>();
	/**
	 * Index of the tab to open first, taken from "IT_KEY_1"; also decides which tab inherits the
	 * launching intent's extras.
	 */
	private int m_nTabId = 0;

	public class TabInfo {
		public String title = "";
		public String content = "";
		public int linkFlag;
		public String linkPath = "";
		public long menuIdx;
		public String extra = "";
		public boolean isOk = true;

		public TabInfo() {
		}

		/**
		 * Any exception while reading marks the entry with isOk = false; fields read before the
		 * failure keep their values.
		 */
		public TabInfo(JSONObject jObj) {
			try {
				title = jObj.getString("title");
				content = jObj.getString("content");
				linkFlag = jObj.getIntValue("linkFlag");
				linkPath = jObj.getString("linkPath");
				menuIdx = jObj.getLongValue("menuIdx");
				extra = jObj.getString("extra");
			} catch (Exception e) {
				e.printStackTrace();
				isOk = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		m_nTabId = getIntent().getIntExtra("IT_KEY_1", 0);

		optionsPortrait = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();

		// 网页菜单: 启动页取得的 menuInfo, 没有时用上次保存的
		if (MyGlobal.mainLinkInfo != null)
			UtilsMe.setTabInfoJObj(mContext, MyGlobal.mainLinkInfo.toString());
		// Reads back the stored menu JSON, just overwritten when mainLinkInfo is set; a missing
		// "list" leaves arrTab empty.
		JSONArray jArr = JSON.parseObject(UtilsMe.getTabInfoJObj(mContext)).getJSONArray("list");
		for (int i = 0; jArr != null && i < jArr.size(); i++)
			arrTab.add(new TabInfo(jArr.getJSONObject(i)));
		InitView();
	}

	private void InitView() {
		tabHost = getTabHost();

		for (int i = 0; i < arrTab.size(); i++) {
			TabInfo info = arrTab.get(i);
			if (info.menuIdx != 0)
				addTab(info, WebviewTabPageActivity.class);
			else
				addTab(info, BlankActivity.class);
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Selecting the last tab never leaves it shown: after the broadcast,
				// setCurrentTab(0) moves back to the first tab.
				int id = getTabHost().getCurrentTab();

				// 最后一个标签：通知显示标签栏并切回第一个标签
				if (id == arrTab.size() - 1) {
					Intent it = new Intent(
							"com.elvorio.wsy.action.ShowTabbar");
					mContext.sendBroadcast(it);
					tabHost.setCurrentTab(0);
				}
			}
		});

		// An out-of-range index leaves the host on its default first tab.
		if (m_nTabId < 0 || m_nTabId >= arrTab.size())
			return;
		tabHost.setCurrentTab(m_nTabId);
	}

	private void addTab(TabInfo info, Class<?> classId) {
		Intent intent = new Intent(this, classId);

		// Tag and label use title when the language is "zh", otherwise extra.
		TabHost.TabSpec spec = tabHost.newTabSpec(UtilsMe.getLanguage(mContext)
				.equals("zh") ? info.title : info.extra);
		View tabIndicator = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.tab_indicator_web, null);
		ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.ivTabIcon);
		if (info.menuIdx != 0) {
			imageLoader.displayImage(UtilsMe.getImgUrl(info.content), icon,
					optionsPortrait, null);

			// 传入相应的参数
			intent.putExtra("web_title",
					UtilsMe.getLanguage(mContext).equals("zh") ? info.title
							: info.extra);
			String linkPath = info.linkPath;
			intent.putExtra("web_load_url", linkPath);
			intent.putExtra("IT_KEY_3", false);
			// indexOf finds this exact object, since TabInfo does not override equals.
			if (arrTab.indexOf(info) == m_nTabId) // 登录后返回的网页 (login_return_url/data)
				intent.putExtras(getIntent());
		} else
			icon.setImageResource(R.drawable.tab_icon5_web);

		TextView title = (TextView) tabIndicator
				.findViewById(R.id.ivTabTitle);
		title.setText(UtilsMe.getLanguage(mContext).equals("zh") ? info.title
				: info.extra);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses return false without reaching super, so the base class never handles
		// them here.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
