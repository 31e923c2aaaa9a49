/*
 * Shows one user's moments timeline: a header with banner, avatar, name and signature, followed by
 * a paged list of posts grouped by day. Data flows from getMyActionList through the Retrofit
 * helper into the handler, which parses request type 52, fills arrList and refreshes ListAdapter.
 * pageNo and isMore are the shared paging state; onRefresh, onLoadMore, the refresh broadcast and
 * onActivityResult set them before each request. On the user's own timeline a blank entry at the
 * top opens a multi-image picker that leads to the publish screen. A single-image pick path
 * uploads a new banner through TaskImgUpload, then purges the cached banner so it reloads.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.ImgInfo;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.items.PinglunInfo;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.util.SmileUtils;

/**
 * Implements the pull-to-refresh list callbacks: the pull-down gesture maps to onRefresh and the
 * bottom drag to onLoadMore, and each only adjusts paging state before calling getData.
 */
public class PengyouquanGerenActivity extends MyBaseActivity2 implements PullToRefreshSwipeMenuListView.IXListViewListener {

	private PullToRefreshSwipeMenuListView lvList;
	private ImageView ivBanner;

	/**
	 * When true, no timeline request is ever sent, because onCreate, getData and the refresh
	 * receiver each check it, so the list stays empty below the header.
	 */
	private boolean m_bBurangKanPengyouquan;

	private ListAdapter listAdapter;

	private LayoutInflater mInflater;

	private int m_nSelPos;

	/**
	 * Request codes for screens started for a result; both make onActivityResult reload page one.
	 * REQUEST_DETAIL is the one passed when opening the image detail screen.
	 */
	private final int REQUEST_FABU = 1;
	private final int REQUEST_DETAIL = 2;

	/**
	 * Registered in onCreate and unregistered in onDestroy on the local broadcast manager, so it
	 * only hears broadcasts sent within this app process.
	 */
	private MyBroadcastReceiver myReceiver;

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mContext is checked so a late broadcast does nothing once the context is gone.
			if (intent == null || intent.getAction() == null || mContext == null) {
				return;
			}

			if (intent.getAction().equals("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh")) {
				// Resets to page one in refresh mode, without the waiting overlay, so the handler
				// clears arrList and rebuilds it from the reply.
				if (!m_bBurangKanPengyouquan) {
					pageNo = 1;
					isMore = false;
					getMyActionList(false);
				}
			}
		}
	}

	/**
	 * Request codes for the image picker: single-pick for the banner, multi-pick for a new post.
	 */
	private final int REQUEST_CODE_GALLERY = 100;
	private final int REQUEST_CODE_GALLERY_FABU = 101;

	/**
	 * Backing list for ListAdapter; only the handler replaces its contents, and on the user's own
	 * first page index 0 holds a blank placeholder entry.
	 */
	private ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();

	/**
	 * Paging state shared by every request path. pageNo is the page sent to the server. isMore
	 * tells the handler whether the reply appends (load more) or replaces (refresh) the list, and
	 * which list indicator to stop.
	 */
	private int pageNo = 1;
	private boolean isMore = true;
	private boolean isGetting = false;

	/**
	 * Path of the last picked banner image, used to preselect it when the single picker is
	 * reopened; empty means nothing is preselected.
	 */
	private String m_strBannerFile = "";

	private long m_lUserIdx = 0;  // 相手角色索引

	private String m_strUserName = "";  // 用户名
	private String m_strUserFriendComment = "";  //备注
	private String m_strUserSign = "";  // 签名
	/**
	 * Defaults to true when the extra is absent; when false the handler keeps at most the first
	 * five entries of each page.
	 */
	private boolean isFriend = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouqun_geren);

		// All profile values come from the launching intent; a missing string extra leaves null in
		// the name, remark or signature field.
		m_lUserIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_strUserName = getIntent().getStringExtra("IT_KEY_1");
		m_strUserFriendComment = getIntent().getStringExtra("IT_KEY_4");
		m_strUserSign = getIntent().getStringExtra("IT_KEY_2");
		m_bBurangKanPengyouquan = getIntent().getBooleanExtra("IT_KEY_3", false);
		isFriend = getIntent().getBooleanExtra("isFriend", true);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();

		setAdapter();

		// The first load shows the waiting overlay, unlike later refreshes, which rely on the
		// list's own indicator.
		if (!m_bBurangKanPengyouquan) {
			getMyActionList(true);
		}

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);

		// 用户名和备注


		if (myglobal.user.getUserIdx() == m_lUserIdx) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_geren_pengyouquan);
		} else {
			// For another user the friend remark, when set, takes priority over the plain user
			// name.
			if (Utils.isEmpty(m_strUserFriendComment)) {
				((TextView)findViewById(R.id.tvTitle)).setText(m_strUserName);
			} else {
				((TextView)findViewById(R.id.tvTitle)).setText(m_strUserFriendComment);
			}
		}

		////////////////////////////////////////////////////////////
		// List
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
		// Loading more stays off until the handler receives a non-empty page.
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(false);
		lvList.setXListViewListener(this);

		// 杜绝ListView滑动删除
		lvList.setSwipeEnable(false);

		// 加入Header
		View headerView = mInflater.inflate(R.layout.header_pengyouqun, null);

		// 宽 : 高 = 800 : 500
		RelativeLayout reHeaderFrame = (RelativeLayout)headerView.findViewById(R.id.reHeaderFrame);
		// Header height follows the 800:500 ratio, i.e. 0.625 of the screen width; on a
		// 1080-pixel-wide screen the frame becomes 675 pixels tall. The cast requires the frame's
		// parent to be a LinearLayout.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reHeaderFrame.getLayoutParams();
		param.height = (int)(UtilsMe.getScreenW(mContext) * 0.625f);
		reHeaderFrame.setLayoutParams(param);

		ivBanner = (ImageView)headerView.findViewById(R.id.ivBanner);
		// false keeps any cached banner; only a successful upload passes true to purge the cache.
		setBannerImg(false);

		// 用户头像
		ImageView ivYonghu = (ImageView) headerView.findViewById(R.id.ivYonghu);
		showImageByLoader(UtilsMe.getUserImg(m_lUserIdx, false), ivYonghu, optionsPortrait, 0);

		// 用户名
		TextView tvYonghuming = (TextView)headerView.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(m_strUserName);

		// 签名
		TextView tvYonghuQianming = (TextView)headerView.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(m_strUserSign);

		// header view add the list
		lvList.addHeaderView(headerView);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position counts header rows ahead of the data, so two is subtracted to
				// index arrList; a header tap gives a negative index whose exception is caught and
				// ignored below.
				int i = position - 2;  // 因header

				try {
					PengyouqunInfo info = arrList.get(i);
					// actionIdx 0 marks the placeholder the handler inserts on the user's own
					// first page, so tapping it starts picking photos for a new post.
					if (info.actionIdx == 0) {
						// 有加号按钮
						openCustomAlbumFabu();
					} else {
						// Posts with images open the image viewer with the whole entry and expect
						// a result, while text-only posts open the detail screen by id without a
						// result.
						if (info.arrImg.size() > 0) {
							Intent it = new Intent(mContext, PengyouquanImageActivity.class);
							it.putExtra("IT_KEY_ITEM", (Serializable) arrList.get(i));
							startActivityForResult(it, REQUEST_DETAIL);
						} else {
							Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
							it.putExtra("IT_KEY_IDX", arrList.get(i).actionIdx);

							startActivity(it);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The waiting overlay is brought above the list and hidden until a request calls
		// showWaitingView.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * The banner URL depends only on the user id, so the same URL is reused after an upload.
	 * bRefresh first removes it from the loader's memory and disk caches so the new image is
	 * fetched instead of the cached one.
	 */
	private void setBannerImg(boolean bRefresh) {
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(m_lUserIdx, false);

		if (bRefresh) {
			MemoryCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getDiscCache());
		}

		showImageByLoader(strBannerImgUrl, ivBanner, optionsPengyouquanBanner, 0);
	}

	/**
	 * Single entry point for list reloads; it honours the hidden-timeline flag, and bInit chooses
	 * whether the waiting overlay is shown.
	 */
	private void getData(boolean bInit) {
		if (!m_bBurangKanPengyouquan) {
			if (bInit) {
				getMyActionList(true);
			} else {
				getMyActionList(false);
			}
		}
	}

	/**
	 * Pull-down: switch to replace mode and ask for page one.
	 */
	@Override
	public void onRefresh() {
		isMore = false;
		pageNo = 1;
		getData(false);
	}

	/**
	 * Records the refresh time shown in the pull header before collapsing it.
	 */
	private void stopRefresh() {
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	/**
	 * Pull-up: append mode keeps the current pageNo, which the handler has already advanced past
	 * the last page it received.
	 */
	@Override
	public void onLoadMore() {
		isMore = true;
		getData(false);
	}

	private void stopLoadMore() {
		lvList.stopLoadMore();
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	//+ 获得某用户的朋友圈请求和处理
	private void getMyActionList(boolean ifShow) {
		CallUtils.getMyActionList apiService = RetrofitUtils.createApi(this, CallUtils.getMyActionList.class);

		// Request type 52 comes back in the handler message and selects its case 52 branch. The
		// user id and page are sent as strings along with the token and the stored install id.
		RetrofitUtils.Request(mContext, 52, apiService.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "" + m_lUserIdx, "" + pageNo), handler);

		// The overlay is shown after the call is queued; the handler hides it on any reply.
		if (ifShow) {
			showWaitingView();
		}
	}
	//-

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;

			// Every reply, success or failure, clears the overlay and whichever list indicator
			// matches isMore.
			hideWaitingView();

			if (isMore) {
				stopLoadMore();
			} else {
				stopRefresh();
			}

			// 接受消息
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;

			// state为1意味着网络有问题，否则response即为返回数据的字符串形式
			if (state != 1) {
				// 尝试转化为JSONObject对象
				try {
					// state is folded into three cases: 1 is a network failure as reported, 2 an
					// unparsable or null body, and 0 a JSON object ready for the switch.
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
					state = 2;
				}
			}
			// 网络连接有问题，直接返回错误信息
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
					case 52: {
						try {
							// A result of "1" means success; any other value, or a missing one,
							// shows the server's msg text.
							String result = jsContentObj.getString("result");

							if (result != null && result.equals("1")) {
								// Captured before pageNo is changed below, so it reflects the page
								// this reply answers.
								boolean firstPage = pageNo == 1;
								if (isMore) {
									stopLoadMore();
								} else {
									stopRefresh();

									// Refresh replaces the list, while load more appends to it.
									arrList.clear();
								}

								JSONArray jsonArr = (JSONArray) jsContentObj.get("list");

								// An empty page turns pull-up loading off, and any non-empty page
								// turns it back on.
								if (jsonArr.size() == 0) {
									lvList.setPullLoadEnable(false);
								} else {
									lvList.setPullLoadEnable(true);
								}

								for (int i = 0; i < jsonArr.size(); i++) {
									// For a non-friend the loop stops after index 4, so at most
									// five entries per page are read. Fewer may be kept, since
									// entries with isOk false are dropped.
									if (!isFriend && i > 4) {
										break;
									}

									PengyouqunInfo info = new PengyouqunInfo(jsonArr.getJSONObject(i));
									if (info.isOk) {
										arrList.add(info);
									}
								}

								// Example: a refresh returning ten entries sets pageNo to 2; a
								// load more returning ten raises it to 3; a load more returning
								// none leaves it at 3, so the next attempt asks for the same page.
								if (isMore) {
									if (jsonArr.size() != 0) {  // Load more的情况下size == 0时停住
										pageNo++;
									}
								} else {
									if (jsonArr.size() != 0)   { // Refresh的情况下size == 0时下次从第一页开始
										pageNo = 2;
									}
								}

								// The no-data text is decided before the placeholder is inserted,
								// so the user's own empty timeline shows both the text and the add
								// entry.
								if (arrList.size() < 1) {
									showNoDataView(true);
								} else {
									showNoDataView(false);
								}

								// 自己的第一页添加加号按钮
								if (firstPage && m_lUserIdx == myglobal.user.getUserIdx()) {
									// Dated today so that isShowDate groups it with today's posts.
									// getView and the click listener recognise the add entry by
									// actionIdx 0.
									PengyouqunInfo info = new PengyouqunInfo();
									info.logDate = Utils.getCurrentDate();

									arrList.add(0, info);
								}

								// Creates the adapter once, or notifies it of the changed arrList.
								setAdapter();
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

	private void setAdapter() {
		if (listAdapter  == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	private void showNoDataView(boolean bFlag) {
		if (bFlag) {
			findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tvNoData).setVisibility(View.GONE);
		}
	}

	/**
	 * A row shows its date only when it is the first row or its calendar day differs from the row
	 * above. For example, two posts on the same day show the date on the first only. Days are
	 * compared as formatted year-month-day strings, so same-day posts are grouped only when
	 * adjacent.
	 */
	private boolean isShowDate(int nPos) {
		boolean bFlag = false;

		// 若position为第一项，或者该项日期与上一项不同，则显示日期
		if (nPos == 0) {
			bFlag = true;
		} else {
			String strPreTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos - 1).logDate);
			String strTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos).logDate);

			bFlag = !strPreTime.equals(strTime);
		}

		return bFlag;
	}

	/**
	 * Builds one comment line from coloured spans: the commenter's name, then for a reply the word
	 * 回复 and the target's name, then the text. Type 0 is a plain comment and gets a colon after
	 * the name instead. Each span goes through SmileUtils at the view's text size.
	 */
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo) {
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		// The row is attached before its text is filled, and the container receives rows in call
		// order.
		liPinglunLiebiao.addView(itemView);

		TextView tvComment = (TextView) itemView.findViewById(R.id.tvComment);
		float textSize = tvComment.getTextSize();

		// 评论者
		Spannable userName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName + (pinglunInfo.type == 0 ? ": " : ""), textSize);
		userName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)), 0, userName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		tvComment.setText(userName, TextView.BufferType.SPANNABLE);

		// 回复对象
		if (pinglunInfo.type != 0) {
			Spannable huifu = SmileUtils.getSmiledText(mContext, "回复", textSize);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tvComment.append(huifu);

			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, textSize);
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tvComment.append(responder);
		}

		// 评论内容
		Spannable msg = SmileUtils.getSmiledText(mContext, pinglunInfo.content, textSize);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		msg.setSpan(colorSpan, 0, msg.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		tvComment.append(msg);
	}

	/**
	 * Caches the row's subviews in the view tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView tvDay;
		TextView tvMonth;
		TextView tvContent;
		TextView tvCount;

		LinearLayout secContentBody;
		LinearLayout secNormal;
		FrameLayout secImgContainer;

		FrameLayout secPhoto;
		LinearLayout sec1;
		LinearLayout sec2;
		LinearLayout sec3;
		LinearLayout sec4;

		LinearLayout secShare;
		TextView tvShareContent;

		LinearLayout liDate;

		LinearLayout secBottomLoading;
	}

	//////////////////////////////////////////////////////////////////
	// Adapter
	private class ListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		/**
		 * Thumbnail sizes: full is 100dp and half is 50dp. getView requests server crops at these
		 * sizes according to the image count.
		 */
		int m_nImgW = Utils.convertDipToPixels(mContext, 100);
		int m_nImgHalfW = m_nImgW / 2;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts the placeholder entry too, so the add row is laid out like any other row.
			return arrList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rows are recycled, so every visibility, padding, line limit and background touched below
		 * is reset before the branch for the entry sets its own layout.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;

			if (view == null) {
				view = mInflater.inflate(R.layout.item_pengyouquan_person, null);

				holder = new ViewHolder();

				// date
				holder.tvDay = (TextView) view.findViewById(R.id.tvDay);
				holder.tvMonth = (TextView) view.findViewById(R.id.tvMonth);
				holder.tvContent = (TextView) view.findViewById(R.id.tvContent);
				holder.tvCount = (TextView) view.findViewById(R.id.tvCount);

				holder.secContentBody = (LinearLayout) view.findViewById(R.id.secContentBody);
				holder.secNormal = (LinearLayout) view.findViewById(R.id.secNormal);
				holder.secImgContainer = (FrameLayout) view.findViewById(R.id.secImgContainer);
				holder.secPhoto = (FrameLayout) view.findViewById(R.id.secPhoto);
				holder.sec1 = (LinearLayout) view.findViewById(R.id.sec1);
				holder.sec2 = (LinearLayout) view.findViewById(R.id.sec2);
				holder.sec3 = (LinearLayout) view.findViewById(R.id.sec3);
				holder.sec4 = (LinearLayout) view.findViewById(R.id.sec4);

				holder.secShare = (LinearLayout) view.findViewById(R.id.secShare);
				holder.tvShareContent = (TextView) view.findViewById(R.id.tvShareContent);

				holder.liDate = (LinearLayout) view.findViewById(R.id.liDate);

				holder.secBottomLoading = (LinearLayout) view.findViewById(R.id.secBottomLoading);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final PengyouqunInfo info = arrList.get(position);

			////////////////////////////////////////////////////////////////////////////////////////////////
			// 语言别

			// Date
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.liDate.getLayoutParams();
			// Chinese date labels are narrower, so the date column is 60dp for zh and 80dp for
			// other languages.
			if (UtilsMe.getLanguage(mContext).equals("zh")) {
				param.width = Utils.convertDipToPixels(mContext, 60);
			} else {
				param.width = Utils.convertDipToPixels(mContext, 80);
			}
			holder.liDate.setLayoutParams(param);

			String strDay = Utils.getPengyouquanDay(mContext, info.logDate);
			if (isShowDate(position)) {
				holder.tvDay.setText(strDay);
			} else {
				holder.tvDay.setText("");
			}

			// Today and yesterday are written as a single label, so no month line is shown under
			// them.
			if (strDay.equals(getString(R.string.label_jintian)) || strDay.equals(getString(R.string.label_zuotian))) {
				holder.tvMonth.setText("");
			} else {
				if (isShowDate(position)) {
					holder.tvMonth.setText(Utils.getPengyouquanYue(mContext, info.logDate));
				} else {
					holder.tvMonth.setText("");
				}
			}

			// 初始化显示状态
			holder.secImgContainer.setVisibility(View.VISIBLE);
			holder.secPhoto.setVisibility(View.GONE);
			holder.sec1.setVisibility(View.GONE);
			holder.sec2.setVisibility(View.GONE);
			holder.sec3.setVisibility(View.GONE);
			holder.sec4.setVisibility(View.GONE);

			holder.tvCount.setVisibility(View.VISIBLE);

			holder.tvContent.setMaxLines(3);
			holder.tvContent.setPadding(0, 0, 0, 0);
			holder.tvContent.setBackgroundColor(getResources().getColor(R.color.transparent));

			holder.secShare.setVisibility(View.GONE);

			holder.secNormal.setVisibility(View.VISIBLE);

			////////////////////////////////////////////////////////////////////////
			if (info.actionIdx == 0) {
				// 有加号按钮
				holder.secPhoto.setVisibility(View.VISIBLE);
				holder.tvContent.setText("");
				holder.tvCount.setText("");
			} else {
				// Text-only post: the image area and count are hidden, and the text gets a padded
				// grey box with up to four lines instead of three.
				if (info.arrImg.size() == 0) {
					holder.tvCount.setVisibility(View.GONE);
					holder.secImgContainer.setVisibility(View.GONE);
					holder.tvContent.setMaxLines(4);
					int n10dp = Utils.convertDipToPixels(mContext, 10);
					holder.tvContent.setPadding(n10dp, n10dp, n10dp, n10dp);
					holder.tvContent.setBackgroundResource(R.color.gray2);
				} else if (info.arrImg.size() == 1) {
					holder.sec1.setVisibility(View.VISIBLE);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgW, m_nImgW),
							(ImageView)holder.sec1.findViewById(R.id.iv11),
							optionsIcon, 0);
				} else if (info.arrImg.size() == 2) {
					// Two images are cropped to 50dp-wide, 100dp-tall halves.
					holder.sec2.setVisibility(View.VISIBLE);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW),
							(ImageView)holder.sec2.findViewById(R.id.iv21),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgW),
							(ImageView)holder.sec2.findViewById(R.id.iv22),
							optionsIcon, 0);
				} else if (info.arrImg.size() == 3) {
					// Three images: one tall 50x100dp crop plus two 50x50dp squares.
					holder.sec3.setVisibility(View.VISIBLE);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW),
							(ImageView)holder.sec3.findViewById(R.id.iv31),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec3.findViewById(R.id.iv32),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec3.findViewById(R.id.iv33),
							optionsIcon, 0);
				} else if (info.arrImg.size() >= 4) {
					// Four or more images fill four 50dp squares using the first four only. The
					// count text still reports the full number, so nine images show four squares
					// and a count of 9.
					holder.sec4.setVisibility(View.VISIBLE);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec4.findViewById(R.id.iv41),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec4.findViewById(R.id.iv42),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec4.findViewById(R.id.iv43),
							optionsIcon, 0);

					showImageByLoader(
							UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(3)), m_nImgHalfW, m_nImgHalfW),
							(ImageView)holder.sec4.findViewById(R.id.iv44),
							optionsIcon, 0);
				}

				// The count and content text are set for every real post, including text-only ones
				// whose count view is hidden.
				String strCnt = String.format(getString(R.string.text_gong_xxx_zhang), info.arrImg.size());
				holder.tvCount.setText(strCnt);

				holder.tvContent.setText(SmileUtils.getSmiledText(mContext, info.content, holder.tvContent.getTextSize()), TextView.BufferType.SPANNABLE);
			}

			// Only the last row shows the bottom loading strip.
			if (position == getCount() - 1) {
				holder.secBottomLoading.setVisibility(View.VISIBLE);
			} else {
				holder.secBottomLoading.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/////////////////////////////////////////////////////////////////
	// Click
	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener.
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;

			default:
				break;
		}
	}

	/////////////////////////////////////////////////////////////////
	// Dialog
	//+ 图片选择组件使用
	/////////////////////////////////////////////////////////////////////////
	private void openCustomAlbum() {
		// Single-pick mode with the camera offered; it preselects the last banner file if one was
		// picked, and the result arrives as REQUEST_CODE_GALLERY.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);

		// 是否显示拍摄图片
		intent.putExtra("show_camera", true);

		// 最大可选择图片数量
		intent.putExtra("max_select_count", 1);

		// 选择模式（单选）
		intent.putExtra("select_count_mode", 0);

		// 默认选择
		if (!m_strBannerFile.equals("")) {
			ArrayList<String> arrSelImg = new ArrayList<String>();
			arrSelImg.add(m_strBannerFile);
			intent.putExtra("default_list", arrSelImg);
		}

		// 打开相册
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	private void openCustomAlbumFabu() {
		// Up to nine images in multi-pick mode with nothing preselected; the result arrives as
		// REQUEST_CODE_GALLERY_FABU.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);

		// 是否显示拍摄图片
		intent.putExtra("show_camera", true);

		// 最大可选择图片数量
		intent.putExtra("max_select_count", 9);

		// 选择模式（多选）
		intent.putExtra("select_count_mode", 1);

		// 默认选择
		ArrayList<String> arrSelImg = new ArrayList<String>();
		intent.putExtra("default_list", arrSelImg);

		// 打开相册
		startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}
	//-

	/////////////////////////////////////////////////////////////////////////
	// Activity requestCode
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code, and super is then not
		// called.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {

			// Returning from publish or detail reloads page one in refresh mode without the
			// overlay.
			case REQUEST_FABU:
				pageNo = 1;
				isMore = false;
				getMyActionList(false);
				break;

			case REQUEST_DETAIL:
				pageNo = 1;
				isMore = false;
				getMyActionList(false);
				break;

			case REQUEST_CODE_GALLERY:
				try {
					// A null result list is treated as empty, so nothing is uploaded; only the
					// first path is used.
					ArrayList<String> arrSelImg = data.getStringArrayListExtra("select_result");
					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					if (arrSelImg.size() > 0) {
						m_strBannerFile = arrSelImg.get(0);

						// The upload builds its form on the UI thread, posts in the background and
						// reports back on the UI thread.
						new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile).execute();
					}
				} catch (Exception e) {
				}

				break;

			case REQUEST_CODE_GALLERY_FABU:
				try {
					ArrayList<String> arrSelImg = data.getStringArrayListExtra("select_result");
					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					// Each picked path is wrapped as an ImgInfo and handed to the publish screen
					// with from-type 0. That screen is started without a request code, so this
					// list is not reloaded through onActivityResult on return.
					ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
					for (int i = 0; i < arrSelImg.size(); i++) {
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);

						arrImg.add(info);
					}

					Intent it = new Intent(mContext, PengyouquanFabuActivity.class);
					it.putExtra("IT_KEY_ARRAY", arrImg);
					it.putExtra("IT_KEY_FROME_TYPE", 0);

					startActivity(it);
				} catch (Exception e) {
				}

				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; any failure is only logged so destruction
		// continues.
		try {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////
	//+ 图片上传用类
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		/* param */
		List<NameValuePair> m_paramList = null;
		/**
		 * Form fields and file fields are built in onPreExecute and consumed by postHttpImg in
		 * doInBackground.
		 */
		List<NameValuePair> m_paramImgList = null;
		/**
		 * Raw reply text; it stays empty if nothing was received.
		 */
		String m_strRep = "";
		/**
		 * Set only when doInBackground itself throws; onPostExecute then shows the network error
		 * instead of parsing.
		 */
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";

		/**
		 * The only upload type; it adds type=1 to the form and selects the uploadUserImage
		 * endpoint.
		 */
		public static final int TYPE_BANNER = 1;

		int m_nType = TYPE_BANNER;

		public TaskImgUpload(int nType, String strFilePath) {
			m_nType = nType;
			m_strFilePath = strFilePath;
		}

		/**
		 * Runs on the UI thread: shows the overlay and fills both lists with the token, the
		 * install id, the type and the file path under the field name file.
		 */
		@Override
		protected  void onPreExecute() {
			super.onPreExecute();
			// Show progress bar
			showWaitingView();
			////////////////////////////////////////////////////////////////////////
			// Init
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();

			////////////////////////////////////////////////////////////////////////
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));

			/*** type * handle 数据 init ***/
			if (m_nType == TYPE_BANNER) {
				// Banner更新
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}

			// add image
			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));

			m_bIsFailProc = false;
		}

		/**
		 * Runs off the UI thread and only stores the reply for onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_BANNER) {
					m_strRep = postHttpImg(org.selrivo.net.NetConfiguration.server_api_url + "uploadUserImage", m_paramList, m_paramImgList, 0);
				}
			} catch (Exception e) {
				m_bIsFailProc = true;
			}

			return null;
		}


		/**
		 * Back on the UI thread. Result "1" reloads the banner with its cache purged, and "-4" and
		 * "-1" show the upload and parameter errors. Any other code is passed to Utils.logout. An
		 * unparsable reply or a missing result key ends in the catch with the server error
		 * message.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// hide the progress bar
			hideWaitingView();

			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_BANNER) {
							setBannerImg(true);
						}
					} else if (jsonParam.getString("result").equals("-4")) {
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Sends one multipart POST: each string pair becomes a UTF-8 text part and each file pair
		 * a file part read from the given path, then the reply body is read as UTF-8. Returns an
		 * empty string when no response arrives or any step throws.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
			String result = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter("http.useragent", "weisanyun");

				HttpPost httpPost = new HttpPost(targetURL);

				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);

				// The entity counts bytes as they are written to the connection and reports the
				// running total to the listener.
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);

				for (int i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
					// for string
				}

				for (int i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue()))); // for image
				}

				httpPost.setEntity(multipartEntityWithProgress);

				HttpResponse response = httpClient.execute(httpPost, localContext);

				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} catch (Exception e) {
			}

			return result;
		}

		public class MultipartEntityWithProgressBar extends MultipartEntity {

			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(final HttpMultipartMode mode, final ProgressBarListener listener, final HttpPost httpPost) {
				super(mode);
				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				// Wrapping the stream here routes every byte the parent entity writes through the
				// counter.
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			/**
			 * Keeps a running total of bytes written and reports it after each write.
			 */
			public class CountingOutputStream extends FilterOutputStream {

				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(final OutputStream out, final ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				/**
				 * Overridden so a block is forwarded in one call; FilterOutputStream's default
				 * would split it into single-byte writes.
				 */
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (TaskImgUpload.this.isCancelled()) {
					}
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (TaskImgUpload.this.isCancelled()) {
					}
				}
			}
		}

		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
			}

			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}
		}
	}
	//-
}
