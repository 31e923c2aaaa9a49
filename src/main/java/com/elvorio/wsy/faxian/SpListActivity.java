/*
 * Shows a pull-to-refresh feed of material items fetched page by page from the server, and lets
 * the user read, copy, save or share each item with its images and a generated QR card. Requests
 * go out through RetrofitUtils tagged with type 19 and come back to handler, which parses the JSON
 * reply into spInfo rows in arrItems and either replaces the list (refresh) or appends to it (load
 * more). SpListAdapter renders those rows and caches per row whether the description needs a "full
 * text" toggle. Saving copies cached images in the background TaskBaocun, while sharing renders a
 * hidden QR layout to a file and sends image Uris through an ACTION_SEND_MULTIPLE intent. The
 * m_strSelItem* fields are filled by spTxt and spShare and read later by call_share and
 * onActivityResult, so those readers only see meaningful data after a row's share or save button
 * has been pressed.
 */
package com.elvorio.wsy.faxian;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.RefreshTime;

import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.ShareQRCodeActivity;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.WebviewTabPageActivity;
import com.elvorio.wsy.dlg.SaveDialog;
import com.elvorio.wsy.webviewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;

/**
 * Implements the pull-list listener so pulling down calls onRefresh and pulling up calls
 * onLoadMore, which lead to RefreshData and GetMoreData respectively.
 */
public class SpListActivity extends MyBaseActivity2 implements PullToRefreshSwipeMenuListView.IXListViewListener{
	/**
	 * File name, under the app's .temp folder, of the placeholder share image that initImagePath
	 * writes once.
	 */
	private static final String FILE_NAME = "pic_wsy.jpg";
	/**
	 * Full path of that placeholder image, or null when initImagePath failed; the share method
	 * passes it as the local image path for the SINA and QZONE targets.
	 */
	private String strShareImage;
	/**
	 * Next page to ask for on load more; a successful refresh sets it to 2 because RefreshData
	 * asks for page "1".
	 */
	private int pageNum = 1;
	/**
	 * Set just before each request and read by handler to decide whether the reply is appended
	 * (true) or replaces the list (false).
	 */
	private boolean isMore = false;
	private PullToRefreshSwipeMenuListView lvList;
	private ListView actualListView;
	private SpListAdapter adapter = null;
	/**
	 * Rows the adapter reads by position; cleared on a successful refresh and appended to by each
	 * successful reply.
	 */
	private ArrayList<spInfo> arrItems = new ArrayList<spInfo>();

	//属性数据
	public class spInfo {
		public  String msgIdx = "";
		public  String logIdx = "";
		public  String adminIdx = "";
		public  String title = "";
		public  String descript = "";
		public  String filePath = "";
		public  String images = "";
		public  String linkFlag = "";
		public  String linkPath = "";
		public  String makeDate = "";
		public  String platformIdx = "";
		public String sendTime=null;
		public int fullTextBtnStatus = -1;//-1：尚未判断，0：不显示“全文”按钮，1：显示“全文”按钮
		/**
		 * Server path of the image shown behind the QR code when the item is shared.
		 */
		public String erWeiMaBackgroundFilePath = "";

		/**
		 * Non-empty entries of images split on commas, kept in server order; the adapter grid, the
		 * image viewer, saving and sharing all index into this list.
		 */
		public 	ArrayList<String> ImageArr = new ArrayList<String>();

		/**
		 * Each field is read with getString, so the first missing key throws and leaves that field
		 * and every later one at its default; the image list below is still built from whatever
		 * images holds by then.
		 */
		spInfo(JSONObject obj){
			try {
				msgIdx = obj.getString("msgIdx");
				logIdx = obj.getString("logIdx");
				adminIdx = obj.getString("adminIdx");
				title = obj.getString("title");
				descript = obj.getString("descript");
				filePath = obj.getString("filePath");
				images = obj.getString("images");
				linkFlag = obj.getString("linkFlag");
				linkPath = obj.getString("linkPath");
				makeDate = obj.getString("makeDate");
				platformIdx = obj.getString("platformIdx");
				erWeiMaBackgroundFilePath = obj.getString("erWeiMaBackgroundFilePath");

				sendTime= obj.getString("sendTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Example: images "a.jpg,,b.jpg" splits into three parts, the empty middle part is
			// skipped, and ImageArr becomes [a.jpg, b.jpg]; an empty images string yields an empty
			// list.
			String[] strImages = images.split(",");
			for(int i = 0;i<strImages.length;i++)
			{
				if(strImages[i] == null || strImages[i].equals("")) continue;
				ImageArr.add(strImages[i]);
			}
		}
	}
	/**
	 * Selected item's link after getFenxiangUrl adds the referral user id; written by spTxt and
	 * spShare, read by spShare's QR code and by the BROWSER and COPYLINK choices in
	 * onActivityResult.
	 */
	private String m_strSelItemUrl = "";
	private String m_strSelItemTitle = "";
	private String m_strSelItemImgUrl = "";
	private String m_strSelItemContent = "";
	private String m_strSelItemMsgIdx = "";
	/**
	 * Holds the same list object as the selected row's ImageArr, not a copy, so call_share and
	 * spShare's posted runnable see that row's images.
	 */
	private ArrayList<String> m_strSelItemImageArr = new ArrayList<String>();
	/**
	 * Rebuilt inside spShare's posted runnable and read by runnable when the chooser opens, so
	 * runnable must not fire before that rebuild.
	 */
	private ArrayList<Uri> m_ItemImageArr = new ArrayList<Uri>();//分享时准备的图片

	private SaveDialog saveDialog;
	private int m_nFromType = 0;
	/**
	 * Becomes true after the first reply whose result is "1"; onResume keeps retrying RefreshData
	 * while it stays false.
	 */
	private boolean ifFuccessFirst = false;//获取list是否成功
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run here before any request so that lvList and waitingBox exist when
		// handler touches them; onResume follows and starts the first load because ifFuccessFirst
		// is still false.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_sp_list);
		m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", 0);
		initView();
		initImagePath();


		//注册广播
		IntentFilter intentFilter = new IntentFilter();
		// The receiver is registered with the local broadcast manager, and onDestroy unregisters
		// it from the same manager.
		intentFilter.addAction("com.elvorio.wsy.broadcast.sucai_refresh");
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceive, intentFilter);
		//加载头像图片（为了生产二维码）
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(),false), new ImageView(SpListActivity.this), optionsPortrait, 0);

		//将faxian的徽标去掉
		UtilsMe.setFaxianBadge(mContext, 0);
		// Sent with the context's sendBroadcast rather than the local manager used above, so it
		// reaches receivers registered with the system; it follows clearing the badge count to 0.
		Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
		mContext.sendBroadcast(it);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// RefreshData itself skips the call while getThread_flag() is set, so resuming during a
		// pending refresh does not send a second request.
		if(UtilsMe.getFaxianBadge(mContext)>0        //如果有未读消息，则刷新一下
				||ifFuccessFirst==false) { //如果之前获取list失败，则刷新一下
			RefreshData();
		}
		// The badge is reset only after the check above, otherwise a pending unread count could
		// never trigger the refresh.
		UtilsMe.setFaxianBadge(mContext, 0);
		Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
		mContext.sendBroadcast(it);
	}

	/**
	 * The back button is hidden; btnRefresh is the retry path after a failure, hiding the
	 * no-network panel and showing the spinner before calling RefreshData.
	 */
	private  void initView() {
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.INVISIBLE);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.tab_faxian);

		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.ll_no_network).setVisibility(View.GONE);
				showWaitingView();
				RefreshData();
			}
		});
		// waitingBox is inherited from the base activity; bringToFront keeps the spinner above the
		// list when it is shown.
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		// The spinner stays visible until the first reply, because handler hides it on every
		// message it receives.
		showWaitingView();
		lvList = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvList);
		lvList.setPullRefreshEnable(true);
		lvList.setPullLoadEnable(true);
		lvList.setXListViewListener(this);
		// Swipe menus are turned off, leaving the list with only pull-to-refresh and load-more
		// gestures.
		lvList.setSwipeEnable(false);

		saveDialog = new SaveDialog(this);
	}
	//初始化截图的存放路径
	private void initImagePath(){
		// The default icon is written as a JPEG at quality 100 only when the file is missing, so
		// later launches reuse it; any failure, such as the .temp folder not existing, is caught
		// and leaves strShareImage null.
		try {
			//获取外部存储卡的目录的名字
			String appName = MyGlobal.getInstance().getPackageName();
			// The doubled slashes produce paths like storage//package.temp//pic_wsy.jpg, which
			// java.io.File on Android collapses to single separators.
			String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp//";
			//将要保存图片的路径
			strShareImage = pathName + FILE_NAME;
			File file = new File(strShareImage);
			if(!file.exists()){
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		}catch(Throwable t){
			t.printStackTrace();
			strShareImage = null;
		}
	}

	private void RefreshData() {
		// The 19 passed here is the type handler switches on; page "1" together with isMore false
		// makes the reply replace the whole list.
		if(!getThread_flag()){
			setRefreshTime();
			isMore = false;
			CallUtils.getHotNewsList getHotNewsList = RetrofitUtils.createApi(this, CallUtils.getHotNewsList.class);
			RetrofitUtils.Request(mContext, 19,
					getHotNewsList.getCall(myglobal.user.getUserToken(),
							MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
							"1","41"),
					handler);
		}
	}

	private void GetMoreData() {
		// Asks for pageNum, which is 2 right after a refresh and grows by one after each non-empty
		// page, and sets isMore so the reply is appended.
		setRefreshTime();
		isMore = true;
		//加载下一页数据
		CallUtils.getHotNewsList getHotNewsList = RetrofitUtils.createApi(this, CallUtils.getHotNewsList.class);
		RetrofitUtils.Request(mContext, 19,
				getHotNewsList.getCall(myglobal.user.getUserToken(),
						MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
						""+pageNum,"41"),
				handler);
	}

	/**
	 * Created on the main thread, so replies are handled there; each message's data bundle carries
	 * type, state and the raw content string.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (SpListActivity.this.mContext != null) {
				// The spinner is hidden for every message before the type is checked.
				SpListActivity.this.hideWaitingView();
				int type = msg.getData().getInt("type");
				int state = msg.getData().getInt("state");
				String response = msg.getData().getString("content");

				JSONObject jsContentObj = null;
				//判断网络连接的请求情况
				if (state != 1) {
					state = 2;
					try {
						jsContentObj = new JSONObject(response);
						if (jsContentObj != null) {
							//接口返回正确
							state = 0;
						} else
							state = 2;//接口错误返回
					} catch (Exception e) {
					}
				}
				switch (type) {
					case 19:
						// Clearing the thread flag lets RefreshData send again after this reply,
						// whatever its outcome.
						SpListActivity.this.setThread_flag(false);
						SpListActivity.this.hideWaitingView();
						// Both failure kinds hide the list and show the no-network panel, whose
						// btnRefresh button retries.
						if (state == 1) {//网络错误
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
							SpListActivity.this.stopRefresh();
							findViewById(R.id.lvList).setVisibility(View.GONE);
							findViewById(R.id.ll_no_network).setVisibility(View.VISIBLE);
						} else if (state == 2) {// 回传数据解析错误
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							SpListActivity.this.stopRefresh();
							findViewById(R.id.lvList).setVisibility(View.GONE);
							findViewById(R.id.ll_no_network).setVisibility(View.VISIBLE);
						}
						else if (state == 0) {
							findViewById(R.id.lvList).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_no_network).setVisibility(View.GONE);
							// 先接收响应结果
							String result = "0";
							try {
								result = jsContentObj.getString("result");
								if (result == null || !result.equals("1")) {
									if (isMore) SpListActivity.this.stopLoadMore(); else stopRefresh();
									String message = jsContentObj.getString("msg");
									Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
									return;
								}
								ifFuccessFirst = true;
								JSONArray jsList = jsContentObj.getJSONArray("list");
								// On load more, pageNum advances only when the page had items, so
								// an empty page is asked for again on the next pull-up; on refresh
								// the list scrolls to the top, is cleared and pageNum becomes 2.
								if (isMore) {
									if (jsList.length() != 0)
										pageNum++;
									SpListActivity.this.stopLoadMore();
								} else {
									lvList.smoothScrollToPosition(0);
									pageNum = 2;
									arrItems.clear();
									stopRefresh();
								}
								// Each element of list becomes one spInfo, appended in reply order
								// after any rows already kept.
								for (int i = 0; i < jsList.length(); i++) {
									spInfo tmp = new spInfo((JSONObject) jsList.get(i));
									arrItems.add(tmp);
								}
								// Called after the rows change so the adapter is created on the
								// first success and notified on later ones.
								setAdapter();

								//将faxian的徽标去掉
								UtilsMe.setFaxianBadge(mContext, 0);
								// The badge is cleared again after fresh data arrives, with the
								// same system-wide broadcast as onCreate and onResume.
								Intent it = new Intent("com.elvorio.wsy.action.sucai_refresh_now");
								mContext.sendBroadcast(it);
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

	/**
	 * Main-thread handler that delays runnable after spShare has collected the share files.
	 */
	private android.os.Handler handler1 = new android.os.Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, m_ItemImageArr);
			//正式分享
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.label_fenxiangdao)));
			hideWaitingView();
		}

	};


	private void setAdapter() {
		// The adapter is created once; later calls only notify it, which works because it reads
		// arrItems directly rather than a copy.
		if(adapter==null){
			adapter = new SpListAdapter();
			lvList.setAdapter(adapter);
		}
		else{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		RefreshData();
	}
	private void setRefreshTime(){
		// Stores the request time as two-digit month and day plus hours, minutes and seconds;
		// stopRefresh later shows this saved value as the last refresh time.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
		String time = df.format(new Date());
		RefreshTime.setRefreshTime(getApplicationContext(), time);
	}
	private void stopRefresh() {
		// The stored time is pushed into the list header before the pull-to-refresh indicator is
		// stopped.
		lvList.setRefreshTime(RefreshTime.getRefreshTime(getApplicationContext()));
		lvList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		GetMoreData();
	}
	private void stopLoadMore() {
		lvList.stopLoadMore();
	}


	//==========================================================================
	//二维码
	private Bitmap getQrCodeBitmap(String text ,int size) {
		// Encodes text as a size by size QR code and paints into its centre the image cached on
		// disc for the user's avatar URL, which onCreate preloads for this purpose; default_icon
		// is used when that cached file cannot be opened, and null is returned when encoding
		// fails.
		Bitmap bitmap = null;
		try {

			File file = imageLoader.getDiscCache().get(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false));
			Bitmap mBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.default_icon));
			try {
				mBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}
			// For size 500 the logo half-width is 50, so the logo fills the square centred at 250
			// whose x and y lie strictly between 200 and 300.
			int image_halfwidth = size/10;//logo宽度的一半
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// Level H error correction lets the code still scan with its centre covered by the
			// logo; the margin hint keeps a one-module quiet zone.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			QRCodeWriter writer = new QRCodeWriter();
			BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			// The logo is first scaled to size by size and then shrunk by the matrix below; for
			// size 500, sx = 2 * 50 / 500 = 0.2, giving a 100 by 100 logo.
			mBitmap = Bitmap.createScaledBitmap(mBitmap, size , size, false);

			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int halfW = width / 2;
			int halfH = height / 2;

			Matrix m = new Matrix();
			float sx = (float) 2 * image_halfwidth / mBitmap.getWidth();
			float sy = (float) 2 * image_halfwidth / mBitmap.getHeight();
			m.setScale(sx, sy);//设置缩放信息
			//将logo图片按martix设置的信息缩放
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);

			// Every pixel outside the logo square becomes opaque black for a set module or opaque
			// white otherwise; inside it the logo pixel is copied with its offset shifted so that
			// x = halfW - image_halfwidth maps to logo column 0.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (x > halfW - image_halfwidth && x < halfW + image_halfwidth
							&& y > halfH - image_halfwidth && y < halfH + image_halfwidth){//该位置用于存放图片信息
						//记录图片每个像素信息
						pixels[y * width + x] = mBitmap.getPixel(x - halfW + image_halfwidth, y - halfH + image_halfwidth);
					} else {
						if (bitMatrix.get(x, y)) {
							pixels[y * size + x] = 0xff000000;
						} else {
							pixels[y * size + x] = 0xffffffff;

						}
					}

				}
			}

			// The pixel array is copied in row by row with a stride of size, matching the y * size
			// + x indexing used above.
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * A BitmapDrawable returns its own bitmap; any other drawable is drawn onto a new ARGB bitmap
	 * of its intrinsic width and height.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
	//==========================================================================

	PlatformActionListener shareLst = new PlatformActionListener() {
		// All three callbacks are empty, so results reported by the share SDK to this listener
		// cause no action.
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	/**
	 * Links that begin with the scheme and host of the built-in shop URL open in
	 * WebviewTabPageActivity with web_if_nohome set; every other link opens in webviewActivity.
	 */
	private void goDetail(int pos){
		String linkPath = arrItems.get(pos).linkPath;
		String linkStart = "https://www.mall.example/weixinpl/mshop/".split("/")[0] + "//" + "https://www.mall.example/weixinpl/mshop/".split("/")[2];
		if (linkPath.startsWith(linkStart)) {
			Intent it = new Intent(mContext, WebviewTabPageActivity.class);
			it.putExtra("web_load_url", linkPath);
			it.putExtra("web_if_nohome", true);
			startActivity(it);
		} else {
			Intent it = new Intent(mContext, webviewActivity.class);
			it.putExtra("web_load_url", linkPath);
			startActivity(it);
		}
	}

	//保存图片
	private void spSave(int pos){
		// With no images the dialog is shown at once with type 0, the same type TaskBaocun uses
		// for a full success, and no task is started.
		if(arrItems.get(pos).ImageArr.size()<1) {
			saveDialog.setSaveType(0);
			saveDialog.show();
			return;
		}
		//执行存储动作
		new TaskBaocun(true, pos).execute();

	}


	//点击复制副文本
	private void spTxt(int pos){
		// Copies the description to the clipboard, followed by a newline and the referral link
		// unless the app data sets hotNewsWillCopyUrl to false; a missing key throws inside the
		// try and the default true is kept.
		m_strSelItemUrl = arrItems.get(pos).linkPath;
		//加上分享时带上的推广提成用户id
		m_strSelItemUrl = MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(), "41");
		Boolean hotNewsWillCopyUrl = true;
		try {
			hotNewsWillCopyUrl = MyGlobal.appDataInfo.getBoolean("hotNewsWillCopyUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (hotNewsWillCopyUrl == null )
			hotNewsWillCopyUrl = true;

		if (hotNewsWillCopyUrl) {
			MyUtil.copyToClipboard(mContext, arrItems.get(pos).descript + "\n" + m_strSelItemUrl);
		} else {
			MyUtil.copyToClipboard(mContext, arrItems.get(pos).descript);
		}
	}

	//点击分享
	private void spShare(int pos){
		// Fills the m_strSelItem* fields, renders the hidden QR card with the item's background,
		// the generated code and the user's name line, then waits for layout before capturing it.
		m_strSelItemUrl = arrItems.get(pos).linkPath;
		//加上分享时带上的推广提成用户id
		m_strSelItemUrl = MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(), "41");
		m_strSelItemTitle = arrItems.get(pos).title;
		m_strSelItemImgUrl = NetConfiguration.getImageURL(arrItems.get(pos).filePath);
		m_strSelItemContent = arrItems.get(pos).descript;
		m_strSelItemMsgIdx = arrItems.get(pos).msgIdx;
		m_strSelItemImageArr = arrItems.get(pos).ImageArr;

		//设置背景图片
		showImageByLoader(NetConfiguration.getImageURL(arrItems.get(pos).erWeiMaBackgroundFilePath),
				((ImageView)findViewById(R.id.activity_share_qrcode_background_iv)),
				optionsIcon,0);

		//生产二维码

		Bitmap qrcodeBitMap = getQrCodeBitmap(m_strSelItemUrl, 500);
		((ImageView)findViewById(R.id.activity_share_qrcode_qrcode_iv)).setImageBitmap(qrcodeBitMap);

		//设置二维码下方用户文字
		((TextView)findViewById(R.id.qrcode_name_tv)).setText(getString(R.string.label_from) + myglobal.user.getUserName()+getString(R.string.label_Extension_erweima));
		//生产二维合成大图
		LinearLayout llQrImg = (LinearLayout) findViewById(R.id.llQrImg);
		// The card is saved as sucai_ plus msgIdx plus .jpg; call_share builds a path with this
		// same name under the .temp folder, so the two names must stay in step.
		final String fileName = "sucai_" + arrItems.get(pos).msgIdx + ".jpg";
		// Posting defers the capture until llQrImg has been measured and laid out with the new
		// content, since getViewBitmap sizes the bitmap from the measured width and height.
		llQrImg.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getViewBitmap(llQrImg);
				final File qrimg = MyUtil.saveBitmapFile(bitmap, fileName);
				// A fresh list is made each time so Uris from an earlier share are not sent again.
				m_ItemImageArr = new ArrayList<Uri>();
				for(final String img : m_strSelItemImageArr){
					try{
						File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
						//确定缓存中的图片是否存在
						 if(f.exists()){
							 String appName = getApplicationContext().getPackageName();
							 String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
							 File path = new File(pathName);
							 //将图片复制到.temp文件夹当中
							 MyUtil.copyFile(f.getAbsolutePath(),path +"//" + f.getName() + ".jpg");
							 //取出当前路径下的文件名字
							 File new_f = new File(path + "//" + f.getName() + ".jpg");
							 m_ItemImageArr.add(Uri.fromFile(new_f));
						 }
					}catch(Exception e){

					}
				}

				// The QR card is added only when the item has fewer than 9 images, so it never
				// pushes the count past 9. Example: 8 cached images plus the card give 9 Uris,
				// while 9 images are sent without the card.
				if(m_strSelItemImageArr.size()<9)
					m_ItemImageArr.add(Uri.fromFile(qrimg));
				//延迟2秒再跳转
				handler1.postDelayed(runnable, 2000);
			}
		});
	}

	//将指定view绘制成bitmap
	private Bitmap getViewBitmap(View view){
		//创建对应大小的bitmap
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		// Draws the view in its current state onto the bitmap; a view with zero measured width or
		// height makes createBitmap throw.
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * param is "row,image" as set on the adapter's image tags, for example "3,1" opens row 3 at
	 * its second picture; fewer than two parts returns quietly and a non-numeric part is caught
	 * and logged.
	 */
	private void showImg(String param) {
		String[] strTmp = param.split(",");
		if (strTmp.length < 2)
			return;
		try {
			allImageView(Integer.parseInt(strTmp[0]), Integer.parseInt(strTmp[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void allImageView(int pos, int selPos){
		//显示图片
		ArrayList<String> arrImgUrl = new ArrayList<String>();
		spInfo info = arrItems.get(pos);
		for(int i=0; i<info.ImageArr.size(); i++){
			if(info.ImageArr.get(i).indexOf("http://")<0 && info.ImageArr.get(i).indexOf("https://")<0)
				arrImgUrl.add(NetConfiguration.getImageURL(info.ImageArr.get(i)));//这里要添加头部url信息一个完整的图片地址
			else
				arrImgUrl.add(info.ImageArr.get(i));
		}
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 1);
		it.putExtra("current", selPos);
		it.putExtra("image_list", arrImgUrl);
		startActivity(it);
	}

	@Override
	protected  void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 421 returns the chosen target in the selected extra; social targets go to
		// call_share, while BROWSER and COPYLINK use m_strSelItemUrl, so a row must have been
		// selected first.
		if (requestCode == 421) {
			if (resultCode != RESULT_OK || mContext == null)
				return;
			int selected = intent.getIntExtra("selected", 0);
			if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
				call_share(ActionSheetShareActivity.WECHAT_MOMENT);

			} else if(selected == ActionSheetShareActivity.SINA){
				call_share(ActionSheetShareActivity.SINA);
			} else if(selected == ActionSheetShareActivity.QQ){
				call_share(ActionSheetShareActivity.QQ);
			} else if(selected == ActionSheetShareActivity.QZONE){
				call_share(ActionSheetShareActivity.QZONE);
			} else if(selected == ActionSheetShareActivity.WECHAT){
				call_share(ActionSheetShareActivity.WECHAT);
			} else if(selected == ActionSheetShareActivity.BROWSER){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(), "41")));
				startActivity(browserIntent);
			} else if(selected == ActionSheetShareActivity.COPYLINK){
				MyUtil.copyToClipboard(mContext, MyUtil.getFenxiangUrl(mContext, m_strSelItemUrl, myglobal.user.getThird_userIdx(), "41"));
			} else if(selected == ActionSheetShareActivity.REFRESH){
				//刷新
			}
		}
		// Reached for every request code, including the early return paths' skipped cases only
		// when the code is not 421.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void call_share(int share_type){

		if(share_type == ActionSheetShareActivity.WECHAT){
			//微信
			if(!isInstallApplication("com.tencent.mm")){
				shortToast(mContext, "该应用未安装！");
			}else {
				//====================
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE );
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<>();
				String appName = getApplicationContext().getPackageName();
				String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
				File path = new File(pathName);
				// mkdir creates only the last folder level, so the external storage root must
				// already exist.
				if(!path.exists()) path.mkdir();
				for(String img : m_strSelItemImageArr){
					File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
					if(f.exists()){
						// In this branch cached files are copied into .temp with a .jpg suffix and
						// the copies are shared; the other branches hand over the cache file
						// itself.
						MyUtil.copyFile(f.getAbsolutePath(),path +"//" + f.getName() + ".jpg");
						File new_f = new File(path +"//" + f.getName() + ".jpg");
						imageUris.add(Uri.fromFile(new_f));

					}else {
						Bitmap b = imageLoader.getMemoryCache().get(NetConfiguration.getImageURL(img));
						if (b != null) {
							// The name of the disc cache entry is reused for the file written from
							// the memory bitmap, and the Uri is built for that name under
							// pathName.
							MyUtil.saveBitmapFile(b, f.getName() + ".jpg");
							File new_f = new File(pathName +"//" + f.getName() + ".jpg");
							imageUris.add(Uri.fromFile(new_f));
						}
					}
				}
				//如果 图片个数少于9个
				if(m_strSelItemImageArr.size() < 9){
					// Points at the card that spShare's posted runnable saved for the same msgIdx;
					// call_share does not create it.
					File file = new File(path + "//" + "sucai_" + m_strSelItemMsgIdx + ".jpg");
					imageUris.add(Uri.fromFile(file));
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(intent);
			}
		//========================================================================================
		}else if(share_type == ActionSheetShareActivity.WECHAT_MOMENT){
			//微信朋友圈
			if(!isInstallApplication("com.tencent.mm")){
				shortToast(mContext, "该应用未安装！");
			}else {
				Intent intent = new Intent();
				// Same flow as the previous branch, but with a different component and with the
				// disc cache files shared in place without copying.
				ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<>();
				String appName = getApplicationContext().getPackageName();
				String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
				File path = new File(pathName);
				if(!path.exists()) path.mkdir();
				for(String img : m_strSelItemImageArr){
					File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
					if(f.exists()){
						imageUris.add(Uri.fromFile(f));

					}else {
						Bitmap b = imageLoader.getMemoryCache().get(NetConfiguration.getImageURL(img));
						if (b != null) {
							MyUtil.saveBitmapFile(b, f.getName());
							File new_f = new File(pathName +"//" + f.getName());
							imageUris.add(Uri.fromFile(new_f));
						}
					}
				}
				//如果 图片个数少于9个
				if(m_strSelItemImageArr.size() < 9){
					File file = new File(path + "//" + "sucai_" + m_strSelItemMsgIdx + ".jpg");
					imageUris.add(Uri.fromFile(file));
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(intent);
			}
		//========================================================================================
		} else if(share_type == ActionSheetShareActivity.SINA){
			//新浪微博
			if(!isInstallApplication("com.sina.weibo")){
				shortToast(mContext, "该应用未安装！");
			}else {
				//===============
				Intent intent = new Intent();
				intent.setPackage("com.sina.weibo");
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);//该行代码表示要发送文件形式的数据，用于设置Intent的action属性。

				intent.setType("image/*");

				ArrayList<Uri> imageUris = new ArrayList<>();
				String appName = getApplicationContext().getPackageName();
				String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
				File path = new File(pathName);
				if(!path.exists()) path.mkdir();
				for(String img : m_strSelItemImageArr){
					File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
					if(f.exists()){
						imageUris.add(Uri.fromFile(f));

					}else {
						Bitmap b = imageLoader.getMemoryCache().get(NetConfiguration.getImageURL(img));
						if (b != null) {
							MyUtil.saveBitmapFile(b, f.getName());
							File new_f = new File(pathName +"//" + f.getName());
							imageUris.add(Uri.fromFile(new_f));
						}
					}
				}
				//如果 图片个数少于9个
				if(m_strSelItemImageArr.size() < 9){
					File file = new File(path + "//" + "sucai_" + m_strSelItemMsgIdx + ".jpg");
					imageUris.add(Uri.fromFile(file));
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(intent);
			}
		} else if(share_type == ActionSheetShareActivity.QQ){
			if(!isInstallApplication("com.tencent.mobileqq")){
				shortToast(mContext, "该应用未安装！");
			}else {
				Intent intent = new Intent();
				// Same Uri collection as the SINA branch, sent to an explicit component of the
				// checked package.
				ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);//该行代码表示要发送文件形式的数据，用于设置Intent的action属性。
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<>();
				String appName = getApplicationContext().getPackageName();
				String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
				File path = new File(pathName);
				if(!path.exists()) path.mkdir();
				for(String img : m_strSelItemImageArr){
					File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
					if(f.exists()){
						imageUris.add(Uri.fromFile(f));

					}else {
						Bitmap b = imageLoader.getMemoryCache().get(NetConfiguration.getImageURL(img));
						if (b != null) {
							MyUtil.saveBitmapFile(b, f.getName());
							File new_f = new File(pathName +"//" + f.getName());
							imageUris.add(Uri.fromFile(new_f));
						}
					}
				}
				//如果 图片个数少于9个
				if(m_strSelItemImageArr.size() < 9){
					File file = new File(path + "//" + "sucai_" + m_strSelItemMsgIdx + ".jpg");
					imageUris.add(Uri.fromFile(file));
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(intent);
			}
		} else if(share_type == ActionSheetShareActivity.QZONE){
			if(!isInstallApplication("com.qzone")){
				shortToast(mContext, "该应用未安装！");
			}else {
				Intent intent = new Intent();
				// Same Uri collection again, sent to an explicit component of the checked package.
				ComponentName comp = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);//该行代码表示要发送文件形式的数据，用于设置Intent的action属性。
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<>();
				String appName = getApplicationContext().getPackageName();
				String pathName = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp";
				File path = new File(pathName);
				if(!path.exists()) path.mkdir();
				for(String img : m_strSelItemImageArr){
					File f = imageLoader.getDiscCache().get(NetConfiguration.getImageURL(img));
					if(f.exists()){
						imageUris.add(Uri.fromFile(f));

					}else {
						Bitmap b = imageLoader.getMemoryCache().get(NetConfiguration.getImageURL(img));
						if (b != null) {
							MyUtil.saveBitmapFile(b, f.getName());
							File new_f = new File(pathName +"//" + f.getName());
							imageUris.add(Uri.fromFile(new_f));
						}
					}
				}
				//如果 图片个数少于9个
				if(m_strSelItemImageArr.size() < 9){
					File file = new File(path + "//" + "sucai_" + m_strSelItemMsgIdx + ".jpg");
					imageUris.add(Uri.fromFile(file));
				}

				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				startActivity(intent);
			}
		}
	}

	boolean isInstallApplication(String packageName) {
		// getApplicationInfo throws NameNotFoundException for an unknown package, which maps to
		// false; GET_UNINSTALLED_PACKAGES also counts packages removed while keeping their data.
		boolean installed = false;

		try
		{
			getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	private void share(int share_type, String linkUrl, String stitle, String sContent, String shareImg){
		// Builds one share SDK item per target: the moments and SINA texts take the form 【title】
		// followed by two spaces and the content, SINA goes through showShare1 with the local
		// strShareImage and shareLst, and QZONE passes strShareImage as its image instead of
		// shareImg.
		if (share_type == ActionSheetShareActivity.WECHAT) {
			//微信好友
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl(linkUrl)
							.setPlatform(Wechat.NAME)
			);

		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			//微信朋友圈
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem.getInstance()
							.setTitle("【" + stitle + "】  " + sContent)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl(linkUrl)
							.setPlatform(WechatMoments.NAME)
			);
		} else if (share_type == ActionSheetShareActivity.SINA) {
			//新浪微博
			ShareSdkUtil.showShare1(
					this,
					ShareSdkItem1.getInstance()
							.setTitle(stitle)
							.setComment("【" + stitle + "】  " + sContent + " " +linkUrl)
							.setText("【" + stitle + "】  " + sContent)
							.setImagePath(strShareImage)
							.setFilePath(strShareImage)
							.setImgUrl(shareImg)
							.setUrl(linkUrl)
							.setPlatform(SinaWeibo.NAME)
							.setCallBack(shareLst)
							.setSiteUrl(linkUrl)

			);

		}else if (share_type == ActionSheetShareActivity.QZONE) {
			//qq空间
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(strShareImage)
							.setLinkUrl(linkUrl)
							.setPlatform(QZone.NAME)
			);
		}else if (share_type == ActionSheetShareActivity.QQ) {
			//qq好友
			ShareSdkUtil.showShare(
					this,
					ShareSdkItem.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl(linkUrl)
							.setPlatform(QQ.NAME)
			);
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is removed before super.onDestroy so no broadcast reaches it during
		// teardown.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceive);
		super.onDestroy();
	}
	private BroadcastReceiver myReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent it) {
			if (it.getAction().equals("com.elvorio.wsy.broadcast.sucai_refresh")) {
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is neither consumed nor passed to super, so the base class never starts tracking
		// the key and this activity does not close itself on Back; other keys reach super as
		// usual.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Holds a row's subviews in its tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView ivImage;
		TextView  tvTitle;
		TextView  tvMakeTime;
		TextView  tvDescript;
		TextView  tvGetFullText;
		LinearLayout llImageList;
		LinearLayout llDetails;

		LinearLayout llSpSave;
		LinearLayout rlSpTxt;
		LinearLayout llSpShare;

		View qrCodeView;
	}
	/**
	 * Reads arrItems directly, so each change to that list has to be followed by
	 * notifyDataSetChanged, as setAdapter does.
	 */
	private class SpListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public SpListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; click handlers read rows from arrItems by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Binds the title, send time, description, action buttons and image grid for one row;
			// a recycled row has its grid rebuilt from scratch on every bind.
			final ViewHolder holder;
			if (convertView == null) {
				// Inflated with no parent, and AutoUtils.autoSize is applied only to newly
				// inflated rows since recycled ones were scaled when they were created.
				convertView = mInflater.inflate(R.layout.list_item_sp, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvMakeTime = (TextView) convertView.findViewById(R.id.tvMakeTime);
				holder.tvDescript = (TextView) convertView.findViewById(R.id.tvDescript);
				holder.tvGetFullText = (TextView) convertView.findViewById(R.id.tvGetFullText);
				holder.llImageList = (LinearLayout) convertView.findViewById(R.id.llImageList);
				holder.llDetails = (LinearLayout) convertView.findViewById(R.id.llDetails);
				holder.llSpSave = (LinearLayout) convertView.findViewById(R.id.llSpSave);
				holder.rlSpTxt = (LinearLayout) convertView.findViewById(R.id.rlSpTxt);
				holder.llSpShare = (LinearLayout) convertView.findViewById(R.id.llSpShare);
				convertView.setTag(holder);
				AutoUtils.autoSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			spInfo info = arrItems.get(position);
			holder.tvTitle.setText(info.title);
			try {
				// sendTime is expected in the form yyyy-MM-dd HH:mm:ss; on a ParseException the
				// time view keeps whatever text a recycled row last showed.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				java.util.Date sendTime = fmt.parse(info.sendTime);
				holder.tvMakeTime.setText(MyUtil.getChatDateTime(mContext, sendTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			holder.tvDescript.setText(info.descript);
			// Each bind collapses the text to 6 lines and resets the toggle label, so a recycled
			// row does not carry an expanded state over.
			holder.tvDescript.setMaxLines(6);
			holder.tvGetFullText.setText(R.string.label_quanwen);
			//（第一次界面显示的时候）看有没有字被省略，显示“全文”按钮，设置参数给按钮
			final ViewHolder finalHolder = holder;
			// fullTextBtnStatus caches the measurement: -1 means not yet measured, then the first
			// line with ellipsized characters stores 1 and none stores 0, and later binds reuse
			// the cached value.
			ViewTreeObserver observer = holder.tvDescript.getViewTreeObserver();

			// The listener removes itself on the first layout pass so it runs once per bind and
			// does not pile up on recycled views.
			observer.addOnGlobalLayoutListener(new myOnGlobalLayoutListener(finalHolder.tvDescript,finalHolder.tvGetFullText) {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = tvDescript.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);
					spInfo tempinfo = arrItems.get(position);
					if (tempinfo.fullTextBtnStatus == 0) {
						tvGetFullText.setVisibility(View.GONE);
					} else if (tempinfo.fullTextBtnStatus == 1){
						tvGetFullText.setVisibility(View.VISIBLE);
					} else {
						Layout l = tvDescript.getLayout();
						int lines = l.getLineCount();
						for (int i = 0; i < lines; i++) {
							if (l.getEllipsisCount(i) > 0) {
								tvGetFullText.setVisibility(View.VISIBLE);
								arrItems.get(position).fullTextBtnStatus = 1;
								return;
							}
						}
						tvGetFullText.setVisibility(View.GONE);
						arrItems.get(position).fullTextBtnStatus = 0;
					}
				}
			});

			//================================
			holder.tvGetFullText.post(new MyRunnable(finalHolder.tvDescript,finalHolder.tvGetFullText) {
				public void run() {
					spInfo tempinfo = arrItems.get(position);
					if (tempinfo.fullTextBtnStatus == 0) {
						tvGetFullText.setVisibility(View.GONE);
					} else if (tempinfo.fullTextBtnStatus == 1){
						tvGetFullText.setVisibility(View.VISIBLE);
					} else {
						Layout l = tvDescript.getLayout();
						int lines = l.getLineCount();
						for (int i = 0; i < lines; i++) {
							//getEllipsisCount(i)是第i行被省略的字符个数
							if (l.getEllipsisCount(i) > 0) {//没有省略号就是0
								tvGetFullText.setVisibility(View.VISIBLE);
								arrItems.get(position).fullTextBtnStatus = 1;
								return;
							}
						}
						tvGetFullText.setVisibility(View.GONE);
						arrItems.get(position).fullTextBtnStatus = 0;
					}
				}
			});

			//================================
			finalHolder.tvGetFullText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The current label decides the direction: while it reads label_quanwen, the
					// text expands to 999 lines and the label becomes label_shouqi, otherwise it
					// collapses back to 6 lines.
					if (finalHolder.tvGetFullText.getText().equals(getString(R.string.label_quanwen))) {
						finalHolder.tvDescript.setMaxLines(999);
						finalHolder.tvGetFullText.setText(R.string.label_shouqi);
					} else {
						finalHolder.tvDescript.setMaxLines(6);
						finalHolder.tvGetFullText.setText(R.string.label_quanwen);
					}

				}
			});

			// The position is stored in the tag and parsed back with getIntFromString when
			// clicked.
			holder.llDetails.setTag(position);
			holder.llDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goDetail(MyUtil.getIntFromString(v.getTag().toString()));
				}
			});

			holder.rlSpTxt.setTag(position);
			holder.rlSpTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Opens ShareQRCodeActivity with the raw linkPath, not the referral link that
					// spTxt and spShare build.
					Intent intent = new Intent(SpListActivity.this, ShareQRCodeActivity.class);
					//展示二维码的界面
					intent.putExtra("share_url", arrItems.get(position).linkPath);
					intent.putExtra("background_url", arrItems.get(position).erWeiMaBackgroundFilePath);
					startActivity(intent);
					}
			});

			holder.llSpSave.setTag(position);
			holder.llSpSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// The save button copies the text first and then saves the images.
					spTxt(MyUtil.getIntFromString(v.getTag().toString()));
					spSave(MyUtil.getIntFromString(v.getTag().toString()));
				}
			});

			holder.llSpShare.setTag(position);
			holder.llSpShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// The spinner shown here is hidden later by runnable, after spTxt copies the
					// text and spShare prepares the files.
					showWaitingView();
					spTxt(MyUtil.getIntFromString(v.getTag().toString()));
					spShare(MyUtil.getIntFromString(v.getTag().toString()));
				}
			});

			//设置显示详情
			showImageByLoader(NetConfiguration.getImageURL(info.filePath), holder.ivImage, optionsNoLoading2, 0);

			holder.llImageList.removeAllViews();//去除全部的子view，这样就不用记录每一个子view的显示隐藏状态

			// One image is shown as a single large picture; 2 or 4 images go in rows of two; any
			// other count goes in rows of three. Example: 5 images give rows [0,1,2] and [3,4]
			// with ivImg3 hidden in the second row, and 0 images leave the grid empty.
			if(info.ImageArr.size()==1){
				View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
				imgView.findViewById(R.id.llMultiPic).setVisibility(View.GONE);
				imgView.findViewById(R.id.llSinglePic).setVisibility(View.VISIBLE);
				showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(0)), (ImageView) imgView.findViewById(R.id.ivSingleImg), optionsNoLoading2, 0);
				imgView.findViewById(R.id.ivSingleImg).setTag(position + ",0");
				imgView.findViewById(R.id.ivSingleImg).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImg(v.getTag().toString());
					}
				});
				holder.llImageList.addView(imgView);
			}else
			if(info.ImageArr.size()==2||info.ImageArr.size()==4){
				View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
				showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(0)), (ImageView) imgView.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
				imgView.findViewById(R.id.ivImg1).setTag(position + ",0");
				imgView.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImg(v.getTag().toString());
					}
				});
				imgView.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);
				showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(1)), (ImageView) imgView.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
				imgView.findViewById(R.id.ivImg2).setTag(position + ",1");
				imgView.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImg(v.getTag().toString());
					}
				});
				imgView.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
				holder.llImageList.addView(imgView);
				if(info.ImageArr.size()==4){
					View imgView2 = mInflater.inflate(R.layout.list_item_sp_img, null);
					showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(2)), (ImageView) imgView2.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
					imgView2.findViewById(R.id.ivImg1).setTag(position + ",2");
					imgView2.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImg(v.getTag().toString());
						}
					});
					imgView2.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);
					showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(3)), (ImageView) imgView2.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
					imgView2.findViewById(R.id.ivImg2).setTag(position + ",3");
					imgView2.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImg(v.getTag().toString());
						}
					});
					imgView2.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
					holder.llImageList.addView(imgView2);
				}
			}else for(int i=0; i<info.ImageArr.size(); i+=3){
				View imgView = mInflater.inflate(R.layout.list_item_sp_img, null);
				showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(i)), (ImageView) imgView.findViewById(R.id.ivImg1), optionsNoLoading2, 0);
				imgView.findViewById(R.id.ivImg1).setTag(position + "," + i);
				imgView.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImg(v.getTag().toString());
					}
				});
				imgView.findViewById(R.id.ivImg1).setVisibility(View.VISIBLE);
				// Slots past the last image are hidden so a short final row shows no empty frames.
				if(i+1<info.ImageArr.size()) {
					imgView.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
					showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(i + 1)), (ImageView) imgView.findViewById(R.id.ivImg2), optionsNoLoading2, 0);
					imgView.findViewById(R.id.ivImg2).setTag(position + "," + (i + 1));
					imgView.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImg(v.getTag().toString());
						}
					});
				}else{
					imgView.findViewById(R.id.ivImg2).setVisibility(View.GONE);
				}
				if(i+2<info.ImageArr.size()) {
					imgView.findViewById(R.id.ivImg3).setVisibility(View.VISIBLE);
					showImageByLoader(NetConfiguration.getImageURL(info.ImageArr.get(i + 2)), (ImageView) imgView.findViewById(R.id.ivImg3), optionsNoLoading2, 0);
					imgView.findViewById(R.id.ivImg3).setTag(position + "," + (i + 2));
					imgView.findViewById(R.id.ivImg3).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImg(v.getTag().toString());
						}
					});
				} else{
					imgView.findViewById(R.id.ivImg3).setVisibility(View.GONE);
				}
				holder.llImageList.addView(imgView);
			}
			return convertView;
		}
		/**
		 * Draws the view in its current state onto a bitmap of its measured size, the same as the
		 * activity's method of that name.
		 */
		private Bitmap getViewBitmap(View view){
			//创建对应大小的bitmap
			Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			return bitmap;
		}
		/**
		 * Uses the same centre-logo drawing as getQrCodeBitmap, but the logo comes from the caller
		 * and the quiet-zone margin is 0 instead of 1.
		 */
		private Bitmap createQRCodeWithLogo5(String text, int size, Bitmap mBitmap) {

			Bitmap bitmap = null;
			try {
				int image_halfwidth = size/10;//logo宽度的一半
				Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				hints.put(EncodeHintType.MARGIN, 0);
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
				Bitmap bitmap1 = Bitmap.createScaledBitmap(mBitmap, size, size, false);

				int width = bitMatrix.getWidth();
				int height = bitMatrix.getHeight();
				int halfW = width / 2;
				int halfH = height / 2;

				Matrix m = new Matrix();
				float sx = (float) 2 * image_halfwidth / bitmap1.getWidth();
				float sy = (float) 2 * image_halfwidth / bitmap1.getHeight();
				m.setScale(sx, sy);//设置缩放信息
				Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), m, false);

				int[] pixels = new int[size * size];

				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++) {
						if (x > halfW - image_halfwidth && x < halfW + image_halfwidth
								&& y > halfH - image_halfwidth && y < halfH + image_halfwidth){//该位置用于存放图片信息
							//记录图片每个像素信息
							pixels[y * width + x] = bitmap2.getPixel(x - halfW + image_halfwidth, y - halfH + image_halfwidth);
						} else {
							if (bitMatrix.get(x, y)) {
								pixels[y * size + x] = 0xff000000;
							} else {
								pixels[y * size + x] = 0xffffffff;

							}
						}

					}
				}
				bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		/**
		 * Returns a BitmapDrawable's own bitmap, or otherwise draws the drawable onto a new bitmap
		 * of its intrinsic size.
		 */
		private Bitmap drawableToBitmap(Drawable drawable) {
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
			} else {
				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
			return bitmap;
		}
	}

	//====================================================================

	private class myOnGlobalLayoutListener1 implements ViewTreeObserver.OnGlobalLayoutListener {
		LinearLayout llQrCodeImg;

		myOnGlobalLayoutListener1(LinearLayout llQrCodeImg) {
			this.llQrCodeImg = llQrCodeImg;
		}

		@Override
		public void onGlobalLayout() {
		}
	}

	/**
	 * Carries the two text views into the anonymous subclass created in getView, whose
	 * onGlobalLayout replaces this empty one.
	 */
	private class myOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		TextView tvDescript;
		TextView tvGetFullText;

		myOnGlobalLayoutListener(TextView tvDescript, TextView tvGetFullText) {
			this.tvDescript = tvDescript;
			this.tvGetFullText = tvGetFullText;
		}

		@Override
		public void onGlobalLayout() {
		}
	}

	/**
	 * Carries the two text views into the anonymous subclass posted in getView, whose run replaces
	 * this empty one.
	 */
	private class MyRunnable implements Runnable {
		TextView tvDescript;
		TextView tvGetFullText;

		MyRunnable(TextView tvDescript, TextView tvGetFullText) {
			this.tvDescript = tvDescript;
			this.tvGetFullText = tvGetFullText;
		}
		public void run() {
		}
	}


	//====================================================================


	private class TaskBaocun extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground when any image is missing from the disc cache or an exception is
		 * thrown, and read on the main thread in onPostExecute.
		 */
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		int m_nPos = 0;

		/**
		 * bShow controls whether the spinner is shown before the work and hidden after it; nPos is
		 * the row in arrItems whose images are saved.
		 */
		public TaskBaocun(boolean bShow, int nPos){
			m_bShow = bShow;
			m_nPos = nPos;
		}

		@Override
		protected void onPreExecute() {
			if(m_bShow)
				showWaitingView();
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Works only from the disc cache: an image that is not downloaded yet counts as a
				// failure, but the loop goes on with the remaining images.
				spInfo info = arrItems.get(m_nPos);
				for(int i = 0; i < info.ImageArr.size(); i++){
					if (info.ImageArr.get(i) == null || info.ImageArr.get(i).equals("")) continue;
					final String m_strImgUrl = NetConfiguration.getImageURL(info.ImageArr.get(i));
					File file = imageLoader.getDiscCache().get(m_strImgUrl);

					if(!file.exists()){
						//Toast只能在主线程中显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
							}
						});
						m_bIsFailed = true;

					}else{
						// The saved name is sucaiku_ plus the last URL segment, for example an
						// image URL ending in /b.jpg becomes sucaiku_b.jpg inside the month
						// folder.
						final String m_strImgUrls[] = m_strImgUrl.split("/");
						final String picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1];

						//获取月份的folder
						String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0);
						String path = dir +  picname;
						DebugLog.i(path);
						MyUtil.copy(file.getAbsolutePath(),path);
						// The media scanner broadcast makes the copied file visible to gallery
						// apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void bitmap) {
			super.onPostExecute(bitmap);
			if(m_bShow)
				hideWaitingView();
			// The dialog shows type 1 if any image failed and type 0 when every image was copied.
			if(m_bIsFailed){
				saveDialog.setSaveType(1);
				saveDialog.show();
			}else {
				saveDialog.setSaveType(0);
				saveDialog.show();
			}
		}
	}
}
