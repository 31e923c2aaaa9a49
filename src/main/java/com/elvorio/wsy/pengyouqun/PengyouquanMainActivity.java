/*
 * Shows a social feed: a header with the user's cover, avatar, name, signature and unread-message
 * badge, above a pull-to-refresh list of posts with images, likes and comments. Posts come from
 * paged server requests whose answers arrive in `handler`, keyed by a numeric request type, which
 * then fills `arrList` and redraws the adapter. Like, delete and comment actions record the target
 * row in `m_nSelPos` before sending, and the handler patches the matching model and, if they can
 * be found by string tag, the on-screen views. Two broadcast receivers trigger a list reload or a
 * badge refresh. A cover image goes through picker, crop and a multipart upload in
 * `TaskImgUpload`.
 */
package com.elvorio.wsy.pengyouqun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView.IXListViewListener;
import cn.swu.pulltorefresh.RefreshTime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.ImgInfo;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.elvorio.wsy.items.PinglunInfo;
import com.elvorio.wsy.items.ZanInfo;
import com.elvorio.wsy.wode.MyInfoActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import org.selrivo.crop.CropImage;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.ChatbarB;
import org.selrivo.widget.ChatbarB.OnChatBarListener;

/**
 * Implements the chat-bar callbacks to send comments, and the list's refresh and load-more
 * callbacks to drive paging.
 */
public class PengyouquanMainActivity extends MyBaseActivity2 implements OnChatBarListener, IXListViewListener{
	private LayoutInflater mInflater;
	ListAdapter listAdapter;
	private ChatbarB chatBar;
	PullToRefreshSwipeMenuListView lvList;
	
	/**
	 * Request codes passed to `startActivityForResult` and matched in `onActivityResult`, which
	 * only acts on them when the result is `RESULT_OK`.
	 */
	private final int	REQUEST_FABU				= 1;
	private final int	REQUEST_DETAIL				= 2;
	private final int	REQUEST_CODE_GALLERY		= 100;
	private final int	REQUEST_CODE_GALLERY_FABU	= 101;
	private final int	REQUEST_CODE_CROP_IMAGE		= 102;
	/**
	 * Position in `arrList` of the post that a like, delete or comment targets. Row click handlers
	 * and reply clicks set it before sending, and the handler reads it again for types 48, 49 and
	 * 50, so each response acts on the position selected at the moment it arrives.
	 */
	private int			m_nSelPos;
	private MyBroadcastReceiver myReceiver;
	private MyBroadcastReceiver1 receiver;
	/**
	 * Comment being replied to, or null for a top-level comment. Its `userIdx` becomes the reply
	 * target in `onSendText`, and its name is copied into the local comment on success. It is
	 * cleared when the chat bar closes, when the comment button is pressed, or when the user taps
	 * their own comment.
	 */
	private PinglunInfo pinglunHuifunfo;
	/**
	 * Posts shown by `ListAdapter`, in server order. Only a refresh response clears it; load-more
	 * and the first load append to it.
	 */
	ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();
	
	/**
	 * Page to request on load-more. A refresh response sets it to 2 because the refresh itself
	 * fetched page 1. A load-more response raises it only when the page had items, so after an
	 * empty page the same page is asked for again.
	 */
	private int pageNo = 1;
	/**
	 * True when the pending list request is a load-more, false for a refresh; it picks the pull
	 * indicator to stop and whether `arrList` is cleared. It starts true, so the first load
	 * appends to the empty list and, if it gets any items, moves `pageNo` from 1 to 2.
	 */
	private boolean isMore = true;
	/**
	 * Set while a list request is outstanding. `onResume` checks it to skip a separate count
	 * request, since a successful list response asks for the count itself.
	 */
	private boolean isGetting = false;
	
	/**
	 * Views and the adapter are set up before the first fetch, which asks for page 1 and shows the
	 * waiting overlay. One receiver is registered through `LocalBroadcastManager` and one with the
	 * activity, and `onDestroy` unregisters each through the same route.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pengyouqun_main);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();
		setAdapter();
		// 获取说说列表
		getActionList(true, true);
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
		
		// 注册广播
		IntentFilter fliter = new IntentFilter();
		fliter.addAction("com.elvorio.wsy.broadcast.receive_pinglun");
		fliter.addAction("com.elvorio.wsy.broadcast.receive_zan");
		receiver = new MyBroadcastReceiver1();
		registerReceiver(receiver, fliter);
	}
	
	/**
	 * 当前Activity界面重新返回到最前方时执行此生命周期
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// The badge is first redrawn from the stored count, then a fresh count is requested unless
		// a list fetch is running.
		setBadgeCntView();
		if(!isGetting){
			getCommentCount();
		}
	}

	/**
	 * Wires the title bar, the list and its header, the grey mask and the chat bar. The badge
	 * views in the header get string tags so `setBadgeCntView` can find them later through
	 * `lvList.findViewWithTag`.
	 */
	private void initView(){
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_pengyouquan);
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_camera_white);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// 选择图片发布说说
				openCustomAlbumFabu();
			}
		});
		
		((RelativeLayout) findViewById(R.id.loOption)).setOnLongClickListener(new OnLongClickListener(){
			// A long press opens the compose screen directly with type 1 and no images. A tap goes
			// through the nine-image picker and reaches the same screen with type 0.
			@Override
			public boolean onLongClick(View arg0){
				Intent it = new Intent(mContext, PengyouquanFabuActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", 1);
				startActivity(it);
				return true;
			}
		});
		
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);
		lvList.setSwipeEnable(false);
		
		// 灰色遮罩层
		RelativeLayout reMask = (RelativeLayout) findViewById(R.id.reMask);
		// Touching the grey mask hides both the mask and the chat bar. Returning false leaves the
		// touch unconsumed by this listener.
		reMask.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent arg1){
				v.setVisibility(View.GONE);
				if(chatBar.isShown()){
					chatBar.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		View headerView = mInflater.inflate(R.layout.header_pengyouqun, null);
		
		RelativeLayout reHeaderFrame = (RelativeLayout) headerView.findViewById(R.id.reHeaderFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reHeaderFrame.getLayoutParams();
		// The header height is 0.625 of the screen width, the same 720:450 ratio `startCropImage`
		// requests. For example, a 1080 px wide screen gives a 675 px tall cover.
		param.height = (int) (UtilsMe.getScreenW(mContext) * 0.625f);
		reHeaderFrame.setLayoutParams(param);
		
		ivBanner = (ImageView) headerView.findViewById(R.id.ivBanner);
		setBannerImg(false);
		
		ImageView ivYonghu = (ImageView) headerView.findViewById(R.id.ivYonghu);
		// The avatar and the cover both load by user index, so they show the current user's
		// pictures, not a post author's.
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false),
				ivYonghu, optionsPortrait, 0);
		ivYonghu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
				it.putExtra("IT_KEY_1", myglobal.user.getUserName());
				it.putExtra("IT_KEY_2", myglobal.user.getUserSign());
				startActivity(it);
			}
		});
		
		TextView tvYonghuming = (TextView) headerView.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(myglobal.user.getUserName());
		
		TextView tvYonghuQianming = (TextView) headerView.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(myglobal.user.getUserSign());
		
		// ListViewヘッダ情報設定
		lvList.addHeaderView(headerView);
		
		// Tapping the cover starts the picker, then crop, then upload chain for a new banner.
		reHeaderFrame.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// 选择上传封面图片
				openCustomAlbum();
			}
		});
		
		RelativeLayout reXiaoxi = (RelativeLayout) headerView.findViewById(R.id.reXiaoxi);
		reXiaoxi.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Intent it = new Intent(mContext, PengyouquanNewsListActivity.class);
				startActivity(it);

				// The stored badge is zeroed as soon as the news list opens, without waiting on
				// any server reply.
				UtilsMe.setPengyouquanBadge(mContext, 0);
				setBadgeCntView();
			}
		});
		// Tag strings must match those used by `setBadgeCntView`, which finds these views through
		// the list.
		reXiaoxi.setTag("pengyouquan_xiaoxi_frame");
		
		TextView tvItemBadge = (TextView) headerView.findViewById(R.id.tvItemBadge);
		tvItemBadge.setTag("pengyouquan_xiaoxi_count_view");
		
		// 聊天工具栏
		chatBar = (ChatbarB) findViewById(R.id.secChatBar);
		chatBar.setOnChatBarSendListener(this);
		
		// The overlay is brought to the front so it covers the list when `showWaitingView` makes
		// it visible.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	private ImageView ivBanner;
	/**
	 * Path of the last cropped cover. It stays empty until the first crop; once set,
	 * `openCustomAlbum` preselects it in the picker.
	 */
	private String m_strBannerFile = "";
	
	/**
	 * The cover URL depends only on the user index, so after an upload the same URL would serve
	 * the cached old picture. Passing true evicts it from the memory and disk caches first, which
	 * forces a fresh download.
	 */
	private void setBannerImg(boolean bRefresh){
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(myglobal.user.getUserIdx(), false);
		if (bRefresh) {
			MemoryCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getMemoryCache()); // 如果图像已经缓存，则无效，所以在这里清除缓存
			DiscCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getDiscCache());
		}
		showImageByLoader(strBannerImgUrl, ivBanner, optionsPengyouquanBanner, 0);
	}
	
	/**
	 * 标签未读条数设置
	 */
	private void setBadgeCntView(){
		// Values above 99 show as 99, so a stored 150 displays "99"; below 1 the whole news row is
		// hidden. Both views are found by tag through `lvList`, so the header must already be
		// added to the list.
		int nCnt = UtilsMe.getPengyouquanBadge(mContext);
		RelativeLayout reXiaoxi = (RelativeLayout) lvList.findViewWithTag("pengyouquan_xiaoxi_frame").findViewById(R.id.reXiaoxi);
		if(nCnt < 1){
			reXiaoxi.setVisibility(View.GONE);
		}else{
			reXiaoxi.setVisibility(View.VISIBLE);
			TextView tvItemBadge = (TextView) lvList.findViewWithTag("pengyouquan_xiaoxi_count_view").findViewById(R.id.tvItemBadge);
			tvItemBadge.setText(nCnt>99?("" + 99):(""+nCnt));
		}
	}

	/**
	 * Pull-down marks the request as a refresh, so the response clears `arrList` and resets
	 * `pageNo`. It then asks for page 1 without the overlay.
	 */
	@Override
	public void onRefresh(){
		isMore = false;
		getActionList(false, true);
	}	

	private void stopRefresh(){
		// The label time is read before the indicator is stopped, so the header shows the stored
		// refresh time.
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	/**
	 * Pull-up marks the request as a load-more, so the response appends and advances `pageNo`, and
	 * requests the current `pageNo`.
	 */
	@Override
	public void onLoadMore(){
		isMore = true;
		getActionList(false, false);
	}
	
	private void stopLoadMore(){
		lvList.stopLoadMore();
	}

	/**
	 * 
	 * 取得说说列表
	 * 
	 */
	void getActionList(boolean ifShow, boolean ifFirst){		
		// Passing `ifFirst` asks for page "1", otherwise the current `pageNo`; both use type 47,
		// so the handler treats them alike and relies on `isMore` to tell them apart. `ifShow`
		// only controls the overlay. `isGetting` is cleared by the handler on any outcome of type
		// 47.
		if (ifFirst) {
			CallUtils.getActionList getActionList = (CallUtils.getActionList) RetrofitUtils.createApi(this,
					CallUtils.getActionList.class);
			RetrofitUtils.Request(mContext, 47,
					getActionList.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "1"), handler);
			
		} else {
			CallUtils.getActionList getActionList = (CallUtils.getActionList) RetrofitUtils.createApi(this,
					CallUtils.getActionList.class);
			RetrofitUtils.Request(mContext, 47,
					getActionList.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), pageNo + ""), handler);
		}
		
		if (ifShow) {
			showWaitingView();
		}
		isGetting = true;
	}
	
	/**
	 * 
	 * 取得消息数量
	 * 
	 */
	private void getCommentCount(){
		// The answer comes back as type 13, and the handler stores the count and redraws the
		// badge.
		CallUtils.getCommentCount getCommentCount = (CallUtils.getCommentCount) RetrofitUtils.createApi(this,
				CallUtils.getCommentCount.class);
		RetrofitUtils.Request(mContext, 13,
				getCommentCount.getCall(myglobal.user.getUserToken(), 
				MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
	}
	
	/**
	 * 跳转到画廊
	 */
	private void goToGallery(int pos, int selPos){
		ArrayList<String> arrImgUrl = new ArrayList<String>();
		PengyouqunInfo info = arrList.get(pos);
		for(int i=0; i<info.arrImg.size(); i++){
			if(info.arrImg.get(i).indexOf("http://") >= 0 || info.arrImg.get(i).indexOf("https://") >= 0){
				arrImgUrl.add(info.arrImg.get(i));
			}else{
				arrImgUrl.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			}
		}
		
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 1);
		it.putExtra("current", selPos);
		it.putExtra("image_list", arrImgUrl);
		startActivity(it);
	}
	
	/**
	 * The first call creates and attaches the adapter. Later calls only notify it, since the
	 * adapter reads `arrList` directly.
	 */
	void setAdapter(){
		if(listAdapter == null){
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		}else{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends one comment line to a post's comment block. The line reads as name, then "@" and the
	 * target name when it is a reply, then ": " and the text. Names use one color and the
	 * separators and text another, each passed through `SmileUtils` so emoticon codes render as
	 * images.
	 */
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo, final int nowPosition){
		// 往评论列表里添加项
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		liPinglunLiebiao.addView(itemView);
		
		TextView tvComment = (TextView) itemView.findViewById(R.id.tvComment);
		float textSize = tvComment.getTextSize();
		Spannable userName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName, textSize);
		userName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)),
				0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.setText(userName, BufferType.SPANNABLE);
		
		// A `toUserIdx` of 0 marks a top-level comment, matching the "0" that `onSendText` sends
		// when no reply target is set.
		if(pinglunInfo.toUserIdx != 0){
			Spannable huifu = SmileUtils.getSmiledText(mContext, "@", textSize);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(huifu);
			
			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, textSize);
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(responder);
		}
		
		Spannable comma = SmileUtils.getSmiledText(mContext, ": ", textSize);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		comma.setSpan(colorSpan, 0, comma.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(comma);
		
		Spannable msg = SmileUtils.getSmiledText(mContext, pinglunInfo.content, textSize);
		ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		msg.setSpan(colorSpan1, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(msg);
		
		// The comment object rides on the row as its tag, so the click handler knows whom to reply
		// to without capturing the loop variable.
		itemView.findViewById(R.id.liFrame).setTag(pinglunInfo);
		itemView.findViewById(R.id.liFrame).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					pinglunHuifunfo = (PinglunInfo) v.getTag();
					// Tapping one's own comment clears the reply target instead of opening the
					// chat bar. Any other comment opens the bar with an "@name:" hint and selects
					// this post for `onSendText`.
					if(pinglunHuifunfo.userIdx == myglobal.user.getUserIdx()){
						pinglunHuifunfo = null;
					}else{
						m_nSelPos = nowPosition;
						chatBar.setVisibility(View.VISIBLE);
						chatBar.startEdit();
						chatBar.setHint("@" + pinglunHuifunfo.userName + ":");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Lays out the liker names as wrapped rows. A first pass inflates and measures each name and
	 * stores its width, view and inner frame on the `ZanInfo`; a second pass packs them into
	 * horizontal rows. Old rows are removed first, so calling it again for the same post rebuilds
	 * the list from scratch.
	 */
	private void setZanListInfoView(LinearLayout liZanLiebiao, PengyouqunInfo pInfo){
		liZanLiebiao.removeAllViews();

		int nSpaceW = 0;
		int nMarginTopW = Utils.convertDipToPixels(this, 3);
		// Available row width is the screen width minus 104 dp of side space taken by other parts
		// of the row.
		int nFramW = Utils.getScreenWidth(this) - Utils.convertDipToPixels(this, 20 + 42 + 42);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			ZanInfo info = (ZanInfo) pInfo.arrZan.get(i);

			// Every name after the first is prefixed with a full-width comma, so the names read as
			// a comma-separated list across rows.
			View itemView = mInflater.inflate(R.layout.item_zan_username, null);
			((TextView) itemView.findViewById(R.id.tvTitle)).setText(i==0?info.userName:"，" + info.userName);
			((TextView) itemView.findViewById(R.id.tvTitle)).setTag(info);
			((TextView) itemView.findViewById(R.id.tvTitle)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						ZanInfo info = (ZanInfo) v.getTag();
						if(info.userIdx == myglobal.user.getUserIdx()){
							// 我的信息页面
							Intent it = new Intent(mContext, MyInfoActivity.class);
							startActivity(it);
						}else{
							// 用户资料页面
							Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
							it.putExtra("IT_KEY_IDX", info.userIdx);
							startActivity(it);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// `measure(0, 0)` measures with unspecified size, giving each name's natural width
			// before it is placed.
			itemView.measure(0, 0);
			info.width = itemView.getMeasuredWidth();
			info.v = itemView;
			info.liFrame = (LinearLayout) itemView.findViewById(R.id.liFrame);
		}

		// The running width starts at 0, and a value of 0 means "open a new row". With `nSpaceW`
		// at 0, names of 400, 400 and 200 px in a 900 px frame give rows of 800 and 200, because
		// 200 + 800 exceeds 900.
		int nAddLength = 0;
		LinearLayout liFrame = null;
		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			// A name wider than the whole frame still lands alone on a fresh row, since the reset
			// and the new row happen either way.
			if (pInfo.arrZan.get(i).width + nAddLength + nSpaceW > nFramW) {
				nAddLength = 0;
			}

			if (nAddLength == 0) {
				liFrame = new LinearLayout(this);
				liFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Only rows after the first get a top gap of 3 dp.
				if (i != 0) {
					params.setMargins(0, nMarginTopW, 0, 0);
				}

				liFrame.setLayoutParams(params);
				liZanLiebiao.addView(liFrame);

				liFrame.addView(pInfo.arrZan.get(i).v);
				nAddLength += pInfo.arrZan.get(i).width;
			} else {
				// Continuing a row adds the spacing as a left margin and counts it in the running
				// width.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pInfo.arrZan.get(i).liFrame
						.getLayoutParams();
				params.setMargins(nSpaceW, 0, 0, 0);
				pInfo.arrZan.get(i).liFrame.setLayoutParams(params);

				liFrame.addView(pInfo.arrZan.get(i).v);
				nAddLength += pInfo.arrZan.get(i).width + nSpaceW;
			}
		}
		liZanLiebiao.invalidate();
	}
	
	/**
	 * Kept after sending so the type 50 response can add the same text to the post locally without
	 * a reload.
	 */
	String m_strContent = "";
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onSendText(String content){
		// Blank or whitespace-only input sends nothing. Otherwise the comment goes to the post at
		// `m_nSelPos`, with reply target "0" when `pinglunHuifunfo` is null.
		if (content.trim().equals("")) {
		} else {
			m_strContent = content;
			// 发表评论
			CallUtils.setActionComment setActionComment = (CallUtils.setActionComment) RetrofitUtils.createApi(this,
					CallUtils.setActionComment.class);
			RetrofitUtils.Request(mContext, 50,
					setActionComment.getCall(myglobal.user.getUserToken(), 
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), 
					arrList.get(m_nSelPos).actionIdx + "", 
					pinglunHuifunfo==null ? "0" : String.valueOf(pinglunHuifunfo.userIdx), 
					m_strContent), handler);
		}
	}

	@Override
	public void onChatBarOpen(boolean bFlag){
		// The grey mask follows the chat bar, so touching outside the open bar closes it through
		// the mask's touch listener.
		if(bFlag){
			// 灰色遮罩层
			RelativeLayout reMask = (RelativeLayout) findViewById(R.id.reMask);
			reMask.setVisibility(View.VISIBLE);
		} else {
			// 灰色遮罩层
			RelativeLayout reMask = (RelativeLayout) findViewById(R.id.reMask);
			reMask.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onChatBarClose(){
		// Closing the bar drops the reply target, so the next comment is top-level unless a
		// comment is tapped again.
		pinglunHuifunfo = null;
	}

	@Override
	public void onChangeChatBarBottom(int type) {}
	
	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right,
			int bottom) {}

	@Override
	public void onBackPressed(){
		// Back first hides an open chat bar and only finishes the screen when the bar is not
		// shown.
		if(chatBar.isShown()){
			chatBar.setVisibility(View.GONE);
		}else{
			finish();
		}
	}
	
	/**
	 * Single-image picker for the cover, with camera allowed. It preselects the last cropped file
	 * when there is one.
	 */
	private void openCustomAlbum(){
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大图片选择数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
		// 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE 或者 多选/MultiImageSelectorActivity.MODE_MULTI)
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
		// 默认选择
		if(!m_strBannerFile.equals("")){
			ArrayList<String> arrSelImg = new ArrayList<String>();
			arrSelImg.add(m_strBannerFile);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
		}
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}
	
	/**
	 * Up to nine images in multi mode, with an empty preselection each time, so earlier choices
	 * are not carried over.
	 */
	private void openCustomAlbumFabu(){
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大图片选择数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
		// 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE 或者 多选/MultiImageSelectorActivity.MODE_MULTI)
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
		
		// 默认选择
		ArrayList<String> arrSelImg = new ArrayList<String>(); 
		intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}
	
	/**
	 * Crop with a 720:450 aspect written to `destFile`. The crop screen's result returns the path
	 * under "image-path".
	 */
	private void startCropImage(String srcFile, String destFile){
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 720);
		intent.putExtra("aspectY", 450);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled or failed results are ignored entirely, including the call to the superclass.
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			// A finished post reloads the page at `pageNo` with the current `isMore` mode.
			case REQUEST_FABU:
				getActionList(false, false);
				break;
			// Only the first selected image is used. A null result list is treated as empty, which
			// starts no crop.
			case REQUEST_CODE_GALLERY:
				try{
					ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					if(arrSelImg == null){
						arrSelImg = new ArrayList<String>();
					}
					if(arrSelImg.size() > 0){
						String strSrcFile = arrSelImg.get(0);
						// The crop output goes to a file chosen by user index, so
						// `Utils.getOutputMediaFile` decides its location.
						String strDestFile = Utils.getOutputMediaFile(myglobal.user.getUserIdx(), 0);
						// 切图
						startCropImage(strSrcFile, strDestFile);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			// A missing path leaves the current cover unchanged. Otherwise the path is remembered
			// for preselection and uploaded as the banner.
			case REQUEST_CODE_CROP_IMAGE:
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				m_strBannerFile = path;
				// 上传图片
				new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile).execute();
				break;
			// Each picked path becomes an `ImgInfo` and the list is handed to the compose screen
			// with type 0. Any error here is swallowed, so nothing opens.
			case REQUEST_CODE_GALLERY_FABU:
				try{
					ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					if(arrSelImg == null){
						arrSelImg = new ArrayList<String>();
					}
					ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
					for(int i=0; i<arrSelImg.size(); i++){
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);
						arrImg.add(info);
					}
					Intent it = new Intent(mContext, PengyouquanFabuActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_ARRAY", arrImg);
					startActivity(it);
				}catch(Exception e){
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy(){
		// Both receivers are removed before the superclass call. An exception from either is only
		// printed, so the second is skipped if the first throws.
		try {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Receives every server answer. The message bundle carries "type" (request code), "state" (1 =
	 * network failure) and "content" (raw body). The overlay is hidden for every message while
	 * `mContext` is non-null, and the type then selects how the parsed JSON is applied.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			JSONObject jsContentObj = null;

			if (mContext != null) {
				hideWaitingView();

				int type = msg.getData().getInt("type");
				int state = msg.getData().getInt("state");
				String response = msg.getData().getString("content");

				// JSON数据验证
				if (state != 1) {
					// Any state other than 1 is rechecked here: it becomes 0 only if the body
					// parses into a non-null JSON object, otherwise 2. So a parse error and an
					// empty parse both count as bad content.
					state = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							state = 0;
						}
					} catch (Exception e) {
						state = 2;
					}
				}

				// 网络联接错误
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					
					// On failure only the list types need cleanup. The pull indicator matching
					// `isMore` is stopped and `isGetting` cleared, and the list and `pageNo` are
					// left as they were.
					switch(type){
					case 47: case 53:
						if (isMore) {
							stopLoadMore();
						} else {
							stopRefresh();
						}
						isGetting = false;
						break;
					}
					return;
				}else if(state == 2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					
					switch(type){
					case 47: case 53:
						if (isMore) {
							stopLoadMore();
						} else {
							stopRefresh();
						}
						isGetting = false;
						break;
					}
					return;
				}
				
				String message;
				switch(type){
				// 说说详情: info 当作只有一条的列表
				case 53:
					// A detail answer carries one post under "info". It is wrapped as a
					// one-element "list" and falls through to the list case, so both share the
					// same parsing.
					jsContentObj.put("list", new JSONArray().fluentAdd(jsContentObj.get("info")));
				// 说说列表
				case 47:
					// Indicators and `isGetting` are reset before the result is checked, so they
					// also reset when the server returns an error message.
					if (isMore) {
						stopLoadMore();
					} else {
						stopRefresh();
					}
					isGetting = false;
					try {
						String result = jsContentObj.getString("result");
						if (result != null && result.equals("1")) {
							// A refresh replaces the list; a load-more or first load appends to
							// it.
							if(!isMore){
								arrList.clear();
							}
							
							JSONArray jsonArr = (JSONArray) jsContentObj.get("list");
							for (int i = 0; i < jsonArr.size(); i++) {
								PengyouqunInfo info = new PengyouqunInfo(jsonArr.getJSONObject(i));
								// Posts whose constructor leaves `isOk` false are dropped without
								// affecting the others.
								if(info.isOk) arrList.add(info);
							}
							
							// Example: a refresh sets `pageNo` to 2. A load-more then asks for
							// page 2 and, if it gets any items, sets 3; if page 2 comes back
							// empty, `pageNo` stays 2.
							if (isMore) {
								if(jsonArr.size()!=0) pageNo++;
							} else {
								pageNo = 2;
							}
							
							// Each successful list load also refreshes the unread count before
							// redrawing the rows.
							getCommentCount();
							setAdapter();
						} else {
							message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
				
				// 删除说说
				case 48:
					try {
						String result = jsContentObj.getString("result");
						if (result != null && result.equals("1")) {
							// The range check guards against a position that no longer exists, for
							// example after a refresh shrank the list.
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								arrList.remove(m_nSelPos);
								setAdapter();
							}
						} else {
							message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
					
				// 说说赞操作
				case 49:
					try {
						String result = jsContentObj.getString("result");
						if (result != null && result.equals("1")) {
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								PengyouqunInfo pInfo = (PengyouqunInfo) arrList.get(m_nSelPos);
								// `isLike` is 0 or 1, so `1 - isLike` flips it; this mirrors the
								// value sent with the like request.
								pInfo.isLike = 1 - pInfo.isLike;
								
								// 赞按钮
								View vZan = lvList.findViewWithTag("zan_" + m_nSelPos);
								if(vZan != null){
									ImageView ivZan = (ImageView) vZan.findViewById(R.id.ivZan);
									if(pInfo.isLike == 1){
										ivZan.setImageResource(R.drawable.icon_pq_like_yes);
									}else{
										ivZan.setImageResource(R.drawable.icon_pq_like_no);
									}
								}
								
								// The current user's entry is removed, at most once, and added
								// back only if the post is now liked. This keeps a single entry
								// for the user and puts it at the end of the list.
								for(int i=0; i<pInfo.arrZan.size(); i++){
									if(pInfo.arrZan.get(i).userIdx == myglobal.user.getUserIdx()){
										pInfo.arrZan.remove(i);
										break;
									}
								}
								
								if (pInfo.isLike == 1) {
									ZanInfo zInfo = new ZanInfo();
									zInfo.userIdx = myglobal.user.getUserIdx();
									zInfo.userName = myglobal.user.getUserName();
									pInfo.arrZan.add(zInfo);
								}
								
								// Views are found by position tags set in `getView`. When the row
								// is off screen they are null, so only the model changes and the
								// next `getView` draws it.
								View vZanLayout = lvList.findViewWithTag("zanlayout_" + m_nSelPos);
								if (vZanLayout != null) {
									LinearLayout liZanLayout = (LinearLayout) vZanLayout.findViewById(R.id.liZanLayout);
									if (arrList.get(m_nSelPos).arrZan.size() > 0) {
										liZanLayout.setVisibility(View.VISIBLE);

										LinearLayout liZanLiebiao = (LinearLayout) lvList.findViewWithTag(
												"zanliebiao_" + m_nSelPos).findViewById(R.id.liZanLiebiao);
										setZanListInfoView(liZanLiebiao, arrList.get(m_nSelPos));
									} else {
										liZanLayout.setVisibility(View.GONE);
									}
								}
							}
						} else {
							message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;

				// 发表评论
				case 50:
					try {
						String result = jsContentObj.getString("result");
						if (result != null && result.equals("1")) {
							if(m_nSelPos > -1 && m_nSelPos < arrList.size()){
								// The new comment is built locally from the sent text and the
								// current reply target instead of being read from the response.
								PinglunInfo pInfo = new PinglunInfo();
								pInfo.actionIdx = arrList.get(m_nSelPos).actionIdx;
								pInfo.content = m_strContent;
								pInfo.type = 0;
								pInfo.userIdx = myglobal.user.getUserIdx();
								pInfo.userName = myglobal.user.getUserName();
								pInfo.toUserIdx = (pinglunHuifunfo==null ? 0 : pinglunHuifunfo.userIdx);
								pInfo.toUserName = (pinglunHuifunfo==null ? "" : pinglunHuifunfo.userName);
								arrList.get(m_nSelPos).arrPinglun.add(pInfo);
								
								View vPinglunLayout = lvList.findViewWithTag("pinglunlayout_" + m_nSelPos);
								View vPinglunLiebiao = lvList.findViewWithTag("pinglunliebiao_" + m_nSelPos);
								if (vPinglunLayout != null && vPinglunLiebiao != null) {
									LinearLayout liPinglunLayout = (LinearLayout) vPinglunLayout.findViewById(R.id.liPinglunLayout);
									LinearLayout liPinglunLiebiao = (LinearLayout) vPinglunLiebiao.findViewById(R.id.liPinglunLiebiao);
									// For the first comment the block was hidden and may hold
									// stale rows from a recycled view. It is shown and emptied
									// before the single new line is added.
									if (arrList.get(m_nSelPos).arrPinglun.size() == 1) {
										liPinglunLayout.setVisibility(View.VISIBLE);
										liPinglunLiebiao.removeAllViews();
									}
									addPinglunToItem(liPinglunLiebiao, pInfo, m_nSelPos);
									liPinglunLiebiao.invalidate();
								}
							}
						} else {
							message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;

				// 取得消息数目
				case 13:
					try {
						String result = jsContentObj.getString("result");
						if (result != null && result.equals("1")) {
							// The stored count drives the badge; `setBadgeCntView` hides the row
							// for 0.
							int nCnt = jsContentObj.getIntValue("count");
							UtilsMe.setPengyouquanBadge(mContext, nCnt);
							setBadgeCntView();
						}else{
							message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};

	/**
	 * Adapter over `arrList`. The constructor fixes the image grid sizes once from the screen
	 * width, so a width change after creation is not picked up.
	 */
	private class ListAdapter extends BaseAdapter{
		LayoutInflater	mInflater;
		int m_nContentW = 0;
		int nImgSpace;
		int nImgW;
		int nImgCnt = 3;
		
		public ListAdapter(){
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// If 80 dp were 240 px on a 1080 px screen, the content would be 840 px wide, the gap
			// 16 px (840/50 truncated) and each thumbnail (840 - 32)/3 = 269 px.
			m_nContentW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 30 + 50);
			nImgSpace = (int)(m_nContentW / 50f);
			nImgW = (int)((float)(m_nContentW - nImgSpace * (nImgCnt - 1)) / nImgCnt);
		}

		@Override
		public int getCount(){
			return arrList.size();
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			final ViewHolder holder;
			// Rows are recycled through the holder. Every part of the row is therefore reset
			// below, including visibility, tags and child lists.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_pengyouqun, null);
				holder = new ViewHolder();

				holder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
				holder.tvYonghuming = (TextView) convertView.findViewById(R.id.tvYonghuming);
				holder.tvShanchu = (TextView) convertView.findViewById(R.id.tvShanchu);
				holder.tvFabuShijian = (TextView) convertView.findViewById(R.id.tvFabuShijian);
				holder.tvNeirong = (TextView) convertView.findViewById(R.id.tvNeirong);
				holder.liTupianLiebiao = (LinearLayout) convertView.findViewById(R.id.liTupianLiebiao);
				holder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
				holder.ivPinglun = (ImageView) convertView.findViewById(R.id.ivPinglun);
				holder.liZanLayout = (LinearLayout) convertView.findViewById(R.id.liZanLayout);
				holder.liZanLiebiao = (LinearLayout) convertView.findViewById(R.id.liZanLiebiao);
				holder.liPinglunLayout = (LinearLayout) convertView.findViewById(R.id.liPinglunLayout);
				holder.liPinglunLiebiao = (LinearLayout) convertView.findViewById(R.id.liPinglunLiebiao);
				holder.secBottomLoading = (LinearLayout) convertView.findViewById(R.id.secBottomLoading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			PengyouqunInfo info = arrList.get(position);
			// The post is stored as the avatar's tag, so the click handler opens the author's
			// profile page from the post's own fields.
			showImageByLoader(UtilsMe.getUserImg(info.userIdx, false), holder.ivImg, optionsPortrait, 0);
			holder.ivImg.setTag(info);
			holder.ivImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						PengyouqunInfo info = (PengyouqunInfo) v.getTag();
						Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
						it.putExtra("IT_KEY_IDX", info.userIdx);
						it.putExtra("IT_KEY_1", info.userName);
						it.putExtra("IT_KEY_2", info.userSign);
						it.putExtra("IT_KEY_4", info.friendComment);
						startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// A friend remark, when present, replaces the author's name.
			if(Utils.isEmpty(info.friendComment)){
				holder.tvYonghuming.setText(info.userName);
			}else{
				holder.tvYonghuming.setText(info.friendComment);
			}
			
			holder.tvFabuShijian.setText(Utils.getPengyouquanDate(mContext, info.logDate));
			
			if(info.content.trim().equals("")){
				holder.tvNeirong.setVisibility(View.GONE);
			}else{
				holder.tvNeirong.setVisibility(View.VISIBLE);
				holder.tvNeirong.setText(info.content);
			}
			
			// Only the current user's posts get a delete control. Its tag carries the row
			// position, which becomes `m_nSelPos` before the confirm dialog, and the type 48
			// response removes that index.
			if(info.userIdx == myglobal.user.getUserIdx()){
				holder.tvShanchu.setVisibility(View.VISIBLE);
				holder.tvShanchu.setTag("shanchu_" + position);
				holder.tvShanchu.setOnClickListener(new OnClickListener(){
					@SuppressLint("NewApi")
					public void onClick(View v){
						int nPos = Utils.getVTagByPreTag(v, "shanchu_");
						if(nPos >= 0){
							m_nSelPos = nPos;
							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
			        		alert_confirm.setTitle(getString(R.string.label_tishi));
			    			alert_confirm.setMessage(getString(R.string.msg_nin_queding_shanchuma)).setCancelable(false)
			    	   		.setPositiveButton(getString(R.string.label_queding), new DialogInterface.OnClickListener(){
			    	   			public void onClick(DialogInterface dialog, int which){
			    	   				CallUtils.removeAction removeAction = (CallUtils.removeAction) RetrofitUtils.createApi(mContext,
											CallUtils.removeAction.class);
									RetrofitUtils.Request(mContext, 48,
											removeAction.getCall(myglobal.user.getUserToken(), 
											MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), arrList.get(m_nSelPos).actionIdx + ""), handler);
			    	   			}
			    	   		})
			    	   		.setNegativeButton(getString(R.string.label_quxiao), new DialogInterface.OnClickListener(){
			    	   			public void onClick(DialogInterface dialog, int which){}
			    	   		});
			    			AlertDialog alert = alert_confirm.create();
			    			alert.show();
						}
					}
				});
			} else {
				holder.tvShanchu.setVisibility(View.GONE);
			}
			
			if(info.arrImg.size() > 0){
				holder.liTupianLiebiao.setVisibility(View.VISIBLE);
				// Thumbnails are rebuilt on every bind because a recycled row still holds the
				// previous post's images.
				holder.liTupianLiebiao.removeAllViews();
				
				LinearLayout liAddFrame = null;
				for(int i=0; i<info.arrImg.size(); i++){
					// A new row starts at every multiple of three, and rows after the first get a
					// top margin. Seven images give rows of 3, 3 and 1.
					if(i % nImgCnt == 0){
						liAddFrame = new LinearLayout(mContext);
						liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT);
						liAddFrame.setLayoutParams(params);
						if(i!=0){
							params.setMargins(0, nImgSpace, 0, 0);
						}
						holder.liTupianLiebiao.addView(liAddFrame);
					}
					
					View itemView = mInflater.inflate(R.layout.item_pengyouquan_tupian, null);
					liAddFrame.addView(itemView);
					
					ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
					params.width = nImgW;
					params.height = nImgW;
					// Every thumbnail except the first in a row gets a left gap, so three
					// thumbnails plus two gaps fill the content width.
					if(i % nImgCnt != 0){
						params.setMargins(nImgSpace, 0, 0, 0);
					}
					ivImg.setLayoutParams(params);
					
					ivImg.setScaleType(ScaleType.CENTER_CROP);
					// The old bitmap is cleared before loading so a slow load never shows another
					// post's picture.
					ivImg.setImageBitmap(null);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(i)), nImgW, nImgW),
							ivImg, optionsNoLoading2, 0);
					
					// Post position and image index are stored under two separate tag keys, so one
					// click can recover both for `goToGallery`.
					ivImg.setTag(R.string.key_1, "img_pos_" + position);
					ivImg.setTag(R.string.key_2, "img_index_" + i);
					ivImg.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								int nPos = Utils.getVTagByPreTag(v, R.string.key_1, "img_pos_");
								int nIndex = Utils.getVTagByPreTag(v, R.string.key_2, "img_index_");
								goToGallery(nPos, nIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}else{
				holder.liTupianLiebiao.setVisibility(View.GONE);
			}
			
			// 赞按钮
			if(info.isLike == 1){
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_yes);
			}else{
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_no);
			}
			// The position tag is what the like handler and the type 49 response use to find this
			// button again.
			holder.ivZan.setTag("zan_" + position);
			holder.ivZan.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					try {
						int nPos = Utils.getVTagByPreTag(v, "zan_");
						// The request sends the flipped like state, and the model is only updated
						// when the server confirms.
						if (nPos > -1) {
							m_nSelPos = nPos;
							CallUtils.setActionLike setActionLike = (CallUtils.setActionLike) RetrofitUtils.createApi(mContext,
									CallUtils.setActionLike.class);
							RetrofitUtils.Request(mContext, 49,
									setActionLike.getCall(myglobal.user.getUserToken(), 
									MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), arrList.get(m_nSelPos).actionIdx + "", String.valueOf(1-arrList.get(m_nSelPos).isLike)), 
									handler);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// 赞列表
			holder.liZanLayout.setTag("zanlayout_" + position);
			// These tags let the type 49 response find and rebuild this row's liker list without a
			// full redraw.
			holder.liZanLiebiao.setTag("zanliebiao_" + position);
			if(info.arrZan.size() > 0){
				holder.liZanLayout.setVisibility(View.VISIBLE);
				setZanListInfoView(holder.liZanLiebiao, info);
			}else{
				holder.liZanLayout.setVisibility(View.GONE);
			}
			
			// 评论按钮
			holder.ivPinglun.setTag("pinglun_" + position);
			// The comment button selects the post and opens the chat bar with an empty hint and no
			// reply target.
			holder.ivPinglun.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					try {
						int nPos = Utils.getVTagByPreTag(v, "pinglun_");
						if (nPos > -1) {
							// 设置聊天工具条可用
							m_nSelPos = nPos;
							chatBar.setVisibility(View.VISIBLE);
							chatBar.setHint("");
							pinglunHuifunfo = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// These tags let the type 50 response append a new comment to the visible row.
			holder.liPinglunLayout.setTag("pinglunlayout_" + position);
			holder.liPinglunLiebiao.setTag("pinglunliebiao_" + position);
			if (info.arrPinglun.size() > 0) {
				holder.liPinglunLayout.setVisibility(View.VISIBLE);
				holder.liPinglunLiebiao.removeAllViews();
				
				PinglunInfo pinglunInfo;
				for (int i = 0; i < info.arrPinglun.size(); i++) {
					pinglunInfo = info.arrPinglun.get(i);
					addPinglunToItem(holder.liPinglunLiebiao, pinglunInfo, position);
				}
			} else {
				holder.liPinglunLayout.setVisibility(View.GONE);
			}
			
			// The loading footer shows only under the last row.
			if(position == getCount()-1){
				holder.secBottomLoading.setVisibility(View.VISIBLE);
			}else{
				holder.secBottomLoading.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Holds the row's child views so a recycled row skips repeated `findViewById` calls.
	 */
	class ViewHolder{
		ImageView ivImg;
		TextView tvYonghuming;
		TextView tvShanchu;
		TextView tvFabuShijian;
		TextView tvNeirong;
		LinearLayout liTupianLiebiao;
		ImageView ivZan;
		ImageView ivPinglun;
		LinearLayout liZanLayout; 
		LinearLayout liZanLiebiao;
		LinearLayout liPinglunLayout;
		LinearLayout liPinglunLiebiao;
		LinearLayout secBottomLoading;
	}
	
	/**
	 * The refresh broadcast triggers the same page-1 reload as a pull-down, without the overlay.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			// 收到广播之后的相应操作
			if (intent != null && intent.getAction() != null) {
				if (mContext == null)	return;
				
				if (intent.getAction().equals("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh")) {
					// 刷新列表
					isMore = false;
					getActionList(false, true);
				}
			}
		}
	}
	
	/**
	 * Comment and like broadcasts redraw the badge from the stored count, then fetch the current
	 * count from the server.
	 */
	public class MyBroadcastReceiver1 extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			setBadgeCntView();
			getCommentCount();
		}
	}
	
	/**
	 * 图片上传AsyncTask
	 *
	 */
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		/**
		 * Uploads one image as a multipart POST off the UI thread and applies the result on the UI
		 * thread. Text fields and file fields are kept as separate lists because they become
		 * different part types.
		 */
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";

		/**
		 * Only the banner type adds the "type" field and makes `doInBackground` send anything;
		 * with any other type no request is sent.
		 */
		public static final int TYPE_BANNER = 1;
		int m_nType = 0;
		
		/**
		 * コンストラクタ
		 */
		public TaskImgUpload(int nType, String strFilePath) {
			super();

			m_nType = nType;
			m_strFilePath = strFilePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Parameters are built here on the UI thread, before `doInBackground` runs, from the
			// user token and the stored install id.
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if (m_nType == TYPE_BANNER) {
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}

			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));

			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Only an exception that escapes `postHttpImg` marks failure. `postHttpImg`
				// catches its own errors and returns an empty string instead.
				if (m_nType == TYPE_BANNER) {
					m_strRep = postHttpImg(org.selrivo.net.NetConfiguration.server_api_url + "uploadUserImage",
							m_paramList, m_paramImgList, 0);
				}
			} catch (Exception e) {
				m_bIsFailProc = true;
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideWaitingView();
			// Result "1" reloads the cover with cache eviction, "-4" and "-1" show specific
			// messages, and any other code is passed to `Utils.logout`. A body that cannot be read
			// as JSON lands in the catch block and shows the server error message.
			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_BANNER) {
							setBannerImg(true);
						}
					}else if(jsonParam.getString("result").equals("-4")){
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					}else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}else{
						Utils.logout(mContext, jsonParam.getString("result"));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Sends each text pair as a UTF-8 string part and each file pair as a file part named by
		 * the pair's name. Any exception inside is caught, so the caller gets either the body text
		 * or "".
		 */
		public String postHttpImg(String targetURL,
				List<NameValuePair> paramList,
				List<NameValuePair> paramImgList, int selFileIndex)
				throws Exception {
			String result = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter("http.useragent", "weisanyun");
				HttpPost httpPost = new HttpPost(targetURL);

				// The listener only triggers `publishProgress`, so `selFileIndex` does not change
				// what is sent.
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);

				for (int i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(),
							new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}

				for (int i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(),
							new FileBody(new File(nameValuePair.getValue())));
				}

				httpPost.setEntity(multipartEntityWithProgress);
				// The client is built per call with a fixed user-agent parameter and a fresh
				// context.
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
				}
			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * @see org.apache.http.entity.mime.MultipartEntity
		 */
		public class MultipartEntityWithProgressBar extends
				MultipartEntity {
			/**
			 * A multipart entity whose output is wrapped so that every byte written is counted as
			 * it goes out.
			 */
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(
					HttpMultipartMode mode,
					ProgressBarListener listener,
					HttpPost httpPost) {
				super(mode);
				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				// Wrapping at write time means the count covers the whole encoded body, headers
				// and boundaries included.
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			/**
			 * Passes writes through to the wrapped stream and keeps a running total, reported
			 * after each write.
			 */
			public class CountingOutputStream extends FilterOutputStream {

				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(final OutputStream out,
						final ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					// The total goes up by `len`, so a 4096-byte buffer write adds 4096 before the
					// listener is told.
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (TaskImgUpload.this.isCancelled()) {
					}
				}

				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (TaskImgUpload.this.isCancelled()) {
					}
				}
			}

		}

		/**
		 * Turns each byte-count update into a `publishProgress` call on the owning task, without
		 * passing any values.
		 */
		public class ProgressBarListener {

			public ProgressBarListener(int selFileIndex) {
			}

			public void updateTransferred(long transferedBytes) {
				TaskImgUpload.this.publishProgress();
			}
		}
	}
}
