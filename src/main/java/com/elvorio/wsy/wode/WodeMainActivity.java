/*
 * The screen that shows the signed-in user's profile, language and badge count, and links out to
 * the related screens. onCreate builds the views and registers a receiver for comment and like
 * broadcasts. Each onResume refills the user fields, the language label and the badge, then
 * requests a fresh count whose reply reaches handler as type 13 and is stored before the badge is
 * redrawn. The share row opens a picker; its result under request code 421 goes to call_share, or
 * to the browser and clipboard actions that use downLoadUrl. Choosing another language updates the
 * resource configuration, saves it and restarts MainActivity in a cleared task.
 */
package com.elvorio.wsy.wode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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

import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.MainActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.pengyouqun.PengyouquanMainActivity;
import com.elvorio.wsy.webviewActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class WodeMainActivity extends MyBaseActivity2 {
	
	ImageView ivPhoto;
	TextView tvName, tvMobile, tvCurLang;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two must stay paired, because
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	MyBroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_main);
		
		initView();
		
		// Both actions run the same refresh in MyBroadcastReceiver, so the badge updates while
		// this screen exists.
		IntentFilter filter = new IntentFilter();  
		filter.addAction("com.elvorio.wsy.broadcast.receive_pinglun");
		filter.addAction("com.elvorio.wsy.broadcast.receive_zan");		
		receiver = new MyBroadcastReceiver();  
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(receiver);
	}
	
	/**
	 * Set once in initView, then read by call_share and by the browser and copy-link branches of
	 * onActivityResult.
	 */
	String downLoadUrl;
	void initView(){
		// Reset first so that when getString throws, the value is still non-null and the isEmpty
		// check below replaces it with a fallback link built from this app's package name.
		downLoadUrl="";
		try {
			downLoadUrl = MyGlobal.appDataInfo.getString("downloadLinkPath");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (MyUtil.isEmpty(downLoadUrl)) {
			downLoadUrl = "http://a.app.qq.com/o/simple.jsp?pkgname="+getPackageName();
		}
		String appName = MyGlobal.getInstance().getPackageName();
		// strShareImage points into a folder named after the package on external storage; only the
		// SinaWeibo and QZone branches of call_share read it, and nothing here writes that file.
		String cachePath = Environment.getExternalStorageDirectory().getPath()+"//"+appName
				+".temp//";
		strShareImage = cachePath + "pic_wsy.jpg";
		
		findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tab_wode);
		
		tvName= (TextView) findViewById(R.id.tvName);
		tvMobile= (TextView) findViewById(R.id.tvMobile);
		tvCurLang= (TextView) findViewById(R.id.tvCurLang);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		
		// Every row routes to this activity's onClick, which tells them apart by view id.
		findViewById(R.id.llUserInfo).setOnClickListener(this);
		findViewById(R.id.llWodeQr).setOnClickListener(this);
		findViewById(R.id.llTeacher).setOnClickListener(this);
		findViewById(R.id.llFriend).setOnClickListener(this);
		findViewById(R.id.llSetting).setOnClickListener(this);
		findViewById(R.id.llSelLang).setOnClickListener(this);
		findViewById(R.id.llShareFriend).setOnClickListener(this);
		findViewById(R.id.ivWodeQr).setOnClickListener(this);
	}
	
	void initData() {
		// Runs on every onResume, so changes made in MyInfoActivity show when the user comes back.
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(),false), ivPhoto, optionsPortrait, 0);

		tvName.setText(myglobal.user.getUserName());
		// When getSecurity() returns 1, the phone is passed through MyUtil.getEncriptPhone; any
		// other value shows it as stored.
		tvMobile.setText(myglobal.user.getSecurity()==1?MyUtil.getEncriptPhone(myglobal.user.getUserPhone()):myglobal.user.getUserPhone());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		initData();
		setCurLanguage();
		setBadgeCntView();
		getNewCnt();
	}
	
	private void setCurLanguage(){
		// Any stored language other than "zh" shows the English label.
		if (UtilsMe.getLanguage(mContext).equals("zh")) {
			((TextView) findViewById(R.id.tvCurLang)).setText("简体中文");;
		}
		else{
			((TextView) findViewById(R.id.tvCurLang)).setText("English");
		}
	}
	
	/**
	 * 改变应用语言
	 */
	@SuppressLint("NewApi")
	private void changeLanguage() {
		// The array order sets the mapping below: which == 0 selects "zh", and any other index
		// selects "en".
		String[] items = {"简体中文", "English"};
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		dlg.setTitle(getString(R.string.label_yuyin));
			
		dlg.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// Picking the language already in use does nothing, so the app is not
					// restarted for no change.
					if (!UtilsMe.getLanguage(mContext).equals("zh")) {
						
						showLanguage("zh");
					}
				}
				else{
					if (!UtilsMe.getLanguage(mContext).equals("en")){
						showLanguage("en");
					}
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * 显示选择的语言
	 */
	private void showLanguage(String language) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		
		if (language.equals("zh")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		else{
			config.locale = Locale.ENGLISH;
		}
		
		// This changes the resources for strings loaded afterwards, but views already inflated
		// keep their old text, so freshView has to rebuild the screens.
		resources.updateConfiguration(config, dm);
		
		// Stored so that getLanguage, and setCurLanguage on the next line, report the new choice.
		UtilsMe.setLanguage(mContext, language);
		
		setCurLanguage();
		
		freshView();
	}
	
	private void setBadgeCntView(){
		int nCnt = UtilsMe.getPengyouquanBadge(mContext);
		TextView tvPqBadge = (TextView) findViewById(R.id.tvPqBadge);
		// A count of zero or less hides the badge, and counts above 99 are capped: 42 shows "42",
		// 150 shows "99".
		if (nCnt < 1){
			tvPqBadge.setVisibility(View.GONE);
		}
		else {
			tvPqBadge.setVisibility(View.VISIBLE);
			tvPqBadge.setText(nCnt<=99?(""+nCnt):"99");
		}
	}
	
	private void freshView() {
		Intent intent = new Intent(this, MainActivity.class); 
		// CLEAR_TASK with NEW_TASK ends every activity in the task, this one included, so all
		// screens are recreated with the new locale; MainActivity receives IT_KEY_1 = 3.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("IT_KEY_1", 3);
		startActivity(intent); 
	}
	
	private void getNewCnt(){
		// Tagged 13 so that the switch in handler can tell which reply arrived.
		CallUtils.getCommentCount api = RetrofitUtils.createApi(this, CallUtils.getCommentCount.class);
		RetrofitUtils.Request(mContext, 13, api.getCall(myglobal.user.getUserToken(),
				MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
	}
	
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies can arrive after the activity is gone; this guard drops them instead of
			// showing toasts.
			if (mContext==null) {
				return;
			}
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			String message;
			JSONObject jsContentObj = null;
			// State 1 means a network failure and is kept. Any other state is recomputed from the
			// body: it becomes 0 if the content parses as a JSON object and 2 if parsing throws.
			if (state != 1) {
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
					jsContentObj = null;
					state = 2;
				}
			}
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network , Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
					case 13://评论数量
						try {
							String result = jsContentObj.getString("result");
							// Anything other than the string "1" toasts the server's msg and
							// leaves the stored badge unchanged.
							if (result==null || !result.equals("1")) {
								message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
								break;
							}
							
							int nCnt = jsContentObj.getInt("count");
							// Saved first, because setBadgeCntView reads the count back through
							// getPengyouquanBadge rather than taking it as an argument.
							UtilsMe.setPengyouquanBadge(mContext, nCnt);
							setBadgeCntView();
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llSelLang:
			changeLanguage();
			break;
		case R.id.llFriend:
			Intent it = new Intent(this, PengyouquanMainActivity.class);
			startActivity(it);
			break;
		case R.id.llShareFriend:
			it = new Intent(this, ActionSheetShareActivity.class);
			// Request code 421 is the value onActivityResult switches on.
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
			startActivityForResult(it, 421);
			break;
		case R.id.llWodeQr:
		// The QR row and the QR image open the same screen.
		case R.id.ivWodeQr:
			it = new Intent(this, WodeQrActivity.class);
			startActivity(it);
			break;
		case R.id.llUserInfo:
			it = new Intent(this, MyInfoActivity.class);
			startActivity(it);
			break;
		case R.id.llTeacher:
			// A fixed page opened in webviewActivity, which takes its URL and title from the
			// extras web_load_url and web_title.
			String linkPath="https://www.shop-host.example/weixinpl/mshop/my_teacher.php";
			it = new Intent(this, webviewActivity.class);  
			it.putExtra("web_load_url", linkPath);
			it.putExtra("web_title", getString(R.string.label_daoshi));
			startActivity(it);
			break;
		case R.id.llSetting:
			it = new Intent(this, WodeSettingActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {     
	    @Override  
		public void onReceive(Context context, Intent intent) {  
			//收到评论或赞时刷新角标
	    	setBadgeCntView();
	    	// The stored count is redrawn at once, then getNewCnt fetches the server count, which
	    	// redraws the badge again when its reply arrives.
	    	getNewCnt();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case 421://选择分享方式后需要做的操作
			// Only RESULT_OK is handled. selected defaults to 0 when the extra is missing, and a
			// value that matches no constant does nothing.
			if (resultCode == RESULT_OK && mContext!=null) {
				int selected = intent.getIntExtra("selected", 0);
				if (selected==ActionSheetShareActivity.WECHAT_MOMENT) {//微信朋友圈
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				}
				else if (selected==ActionSheetShareActivity.SINA) {
					call_share(ActionSheetShareActivity.SINA);
				}
				else if (selected==ActionSheetShareActivity.QQ) {
					call_share(ActionSheetShareActivity.QQ);
				}
				else if (selected==ActionSheetShareActivity.QZONE) {
					call_share(ActionSheetShareActivity.QZONE);
				}
				else if (selected==ActionSheetShareActivity.WECHAT) {//微信
					call_share(ActionSheetShareActivity.WECHAT);
				}
				else if (selected==ActionSheetShareActivity.BROWSER) {//浏览器
					// BROWSER and COPYLINK act on downLoadUrl directly and never reach call_share.
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(downLoadUrl));
					startActivity(browserIntent);
				}
				else if (selected==ActionSheetShareActivity.COPYLINK) {//复制链接
					MyUtil.copyToClipboard(mContext, downLoadUrl);
				}
			}
			break;
		}
	}
	
	/**
	 * Passed only to the SinaWeibo share. All three callbacks are empty, so success, failure and
	 * cancel are handled alike.
	 */
	PlatformActionListener shareLst=new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {}
		
		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {}
		
		@Override
		public void onCancel(Platform arg0, int arg1) {}
	};
	
	private String strShareImage;
	private void call_share(int share_type){
		// Every platform shares the same link, app name and download message. WechatMoments and
		// SinaWeibo put the app name in 【】 before the message, and the SinaWeibo comment also
		// appends the link. QZone sends the local strShareImage path as its image, while the
		// others send the remote icon URL. A share_type matching none of the branches does
		// nothing.
		String linkUrl = downLoadUrl;
		String stitle = getResources().getString(R.string.app_name);
		String sContent = getResources().getString(R.string.msg_download_app);
		String shareImg = "http://app.shop-host.example:80/YAChatManage/resources/images/icon_app.png";
		
		if (share_type==ActionSheetShareActivity.WECHAT) {//微信
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(Wechat.NAME));
		}
		else if (share_type==ActionSheetShareActivity.WECHAT_MOMENT) {//微信朋友圈
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle("【"+stitle+"】  "+sContent).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
		}
		else if (share_type==ActionSheetShareActivity.SINA) {//新浪
			ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance()
					.setTitle(stitle).setComment("【"+stitle+"】  "+sContent +" "+ linkUrl).setText("【"+stitle+"】  "+sContent)
					.setImagePath(strShareImage).setFilePath(strShareImage).setImgUrl(shareImg).setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME).setCallBack(shareLst).setSiteUrl(linkUrl));
		}
		else if (share_type==ActionSheetShareActivity.QZONE) {//QQ空间
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent).setImgUrl(strShareImage)
					.setLinkUrl(linkUrl).setPlatform(QZone.NAME));
		}
		else if (share_type==ActionSheetShareActivity.QQ) {//QQ
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent).setImgUrl(shareImg)
					.setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super skips Activity's own back-key tracking, so a
			// back press here does not run onBackPressed from this handler; all other keys still
			// go to super.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
