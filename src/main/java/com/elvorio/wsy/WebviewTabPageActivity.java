/*
 * Shows a web page inside a tab, in an X5 WebView, and wires that page to the app's login, share
 * and navigation screens. init reads the intent extras and chooses the start URL: a login-return
 * URL, the URL saved in onPause rebuilt with the current user's credentials, or the link passed
 * in. It then loads that URL through BrowseWebPage, which also installs the clients, the download
 * handler and the "android" JavaScript bridge. The page talks back through JsInterface, which
 * stores share data and login requests in shared fields; onClick and onActivityResult read those
 * fields later to drive sharing, refreshing and login. A change-user broadcast reloads the page
 * through changeUser, comparing against the user id snapshotted in init and onResume.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import com.elvorio.wsy.dlg.SaveCancleDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.X5WebView;
import org.selrivo.imageview.round.RoundedImageView;

public class WebviewTabPageActivity extends MyBaseActivity2 implements View.OnClickListener{

	private X5WebView mWebView = null;
	private LinearLayout netErrorLinearLayout;
	/**
	 * Set to true once a non-http URL has been handed to another app; from then on, onJsConfirm
	 * cancels pending confirms and finishes instead of showing them.
	 */
	private boolean flag_redirect = false;
	
	private String m_strLinkpath="";
	/**
	 * Non-null only when the intent carries "login_return_url"; it picks the start URL in init and
	 * makes BrowseWebPage POST instead of GET.
	 */
	private String m_loginReturnLinkpath="";
	private String m_strTitle="";
	/**
	 * Latest non-empty document title from onPageFinished; call_share uses it as the fallback
	 * share description.
	 */
	private String m_strPageTitle="";
	/**
	 * Local JPEG path prepared by initImagePath, or null if preparing it threw; the Sina and QZone
	 * shares use this file.
	 */
	private String strShareImage;
	private TextView tvTitle;
	/**
	 * These three caller-supplied values replace the share defaults only when ifFromPT is set and
	 * webShareType is 3.
	 */
	private String titleFromPT;
	private String contentFromPT;
	private String imgFromPT;
	private RelativeLayout btnBack;
	
	private boolean ifFromPT;
	private boolean ifOther;

	/**
	 * Screen bounds and the touch positions for the draggable float button; DIS is the movement in
	 * pixels that turns a touch into a drag.
	 */
	private int SCREENW;
	private int SCREENH;
	private int lastX;
	private int lastY;
	private int downX;
	private int downY;
	
	private int DIS;

	private String imgurl;
	/**
	 * User id snapshotted in init and onResume; changeUser compares it with the current user to
	 * decide which URL to reload.
	 */
	private long lCurrentUserIdx = 0;
	/**
	 * Cleared on the first onResume, so changeUser skips the saved-URL reload only before the
	 * activity has first resumed.
	 */
	private boolean bFirst = true;
	/**
	 * Tracks an app launch through an "alipays" URL, so that the payment page that follows, or the
	 * same URL arriving again, is not opened twice.
	 */
	private boolean firstAlipaysUrl = false;
	private String alipaysUrl;
	
	/**
	 * Pending upload callback from the page's file input; onActivityResult must answer it exactly
	 * once and then clear it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE=1;
	private final static int LOGINRETURN_RESULTCODE=2;
	private final static String FILE_NAME = "pic_wsy.jpg";
	
	private String webShareTitle;
	private String webShareDesc;
	private String webShareImgUrl;
	/**
	 * Filled by the page through androidGetShareDate; the value 3 means "use the app defaults",
	 * and onClick resets it to 3 before asking the page.
	 */
	private int webShareType;
	
	private RelativeLayout buttomRelativeLayout;
	private TextView readAllTextView;
	private TextView touSuTextView;
	
	/**
	 * When set, onPageFinished shows the native bottom bar on pages whose host and query match
	 * pictureMesUrl.
	 */
	private boolean ifPictureMes = false;
	private URL pictureMesUrl;
	
	/**
	 * Set by onReceivedError and cleared by onPageStarted, so the onPageFinished that follows a
	 * failed load keeps the error panel visible.
	 */
	private boolean ifLoadError = false;
	
	/**
	 * Login return target set by the two-argument androidLogin and read by the delayed check in
	 * the no-argument androidLogin.
	 */
	private String returnUrl="";
	private String returnData="";
	
	TavPageWebBroadcastReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tab_webview);
		
		initWebView();
		
		init();
		
	} 

	@Override
	protected void onResume() {
		// Re-snapshots the user so that a later change-user broadcast reloads only when the user
		// has actually changed since this resume.
		lCurrentUserIdx = myglobal.user.getThird_userIdx();
		
		bFirst = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		// Saves the current URL in two places: the global value is what init restores from, and
		// the UtilsMe copy is what changeUser reloads for the same user.
		myglobal.webviewUrl = mWebView.getUrl();
        UtilsMe.setSouyePageUrl(mContext, mWebView.getUrl());
		
		super.onPause();
	}
	
	/**
	 * Steps run in this order: views and listeners first, then the start URL, the share image and
	 * the receiver. The WebView callbacks that touch the bottom bar fields arrive later, after
	 * this method has returned.
	 */
	private void init() {
		
		netErrorLinearLayout = (LinearLayout)findViewById(R.id.layout_error);
		findViewById(R.id.layout_fresh).setOnClickListener(this);
		
		mWebView = (X5WebView) findViewById(R.id.webView);	
		
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean res = false;
				
				// Only an image hit opens the save dialog, with getExtra as the image URL. Any
				// known hit type returns true, which consumes the long press. The dialog gets this
				// activity as its click listener, so its save button reaches onClick.
				final WebView.HitTestResult result = mWebView.getHitTestResult();
		        if (result != null) {
		            final int type = result.getType();
		            
		            if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
			            switch (type) {
			            case WebView.HitTestResult.IMAGE_TYPE:
			            	
			            	imgurl = result.getExtra();
			            	
			            	SaveCancleDialog dlg = new SaveCancleDialog(WebviewTabPageActivity.this, R.style.DialogSlideAnim, WebviewTabPageActivity.this);
			        		Window window = dlg.getWindow();
			        		WindowManager.LayoutParams wlp = window.getAttributes();
			        		wlp.gravity = Gravity.BOTTOM;
			        		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			        		window.setAttributes(wlp);
			        		dlg.show();
			        		
			                break;
			            }
			            
			            res = true;
		            }
		        }
		        
		        return res;
			}
		});
		mWebView.setVerticalScrollbarOverlay(false);
		if (mWebView.getX5WebViewExtension() != null) {
			mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
		}
				
		Intent it = getIntent();
		m_strLinkpath = it.getStringExtra("web_load_url");
		m_loginReturnLinkpath = it.getStringExtra("login_return_url");
		
		m_strTitle = it.getStringExtra("web_title");
		titleFromPT = m_strTitle;
		ifFromPT = it.getBooleanExtra("web_from_pt", false);
		
		contentFromPT = it.getStringExtra("web_share_pt_content");
		imgFromPT = it.getStringExtra("web_share_pt_picture");
		
		ifOther = it.getBooleanExtra("web_if_nohome", false);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (!MyUtil.isEmpty(m_strTitle))
			tvTitle.setText(m_strTitle);
		else
			tvTitle.setText("");
		
		btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(this);
		
		RelativeLayout btnClose = (RelativeLayout)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		if(ifOther){
			findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		}else{
			// A missing key throws JSONException and leaves the default, so the home button is
			// shown unless configured off and the mall-only mode is off unless configured on.
			Boolean isShowHomeBackBtn = true;
			try {
				isShowHomeBackBtn = MyGlobal.appDataInfo.getBoolean("isShowHomeBackBtn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Boolean isShowMall = false;
			try {
				isShowMall = MyGlobal.appDataInfo.getBoolean("isOnlyShowMall");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Three layouts: in mall-only mode there is no close button; otherwise the close
			// button is shown, or, when it is turned off, a draggable float button is shown
			// instead.
			if(!isShowMall){
				if(isShowHomeBackBtn == null || isShowHomeBackBtn){
					findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
					// This listener replaces the finish-on-click listener set above, so the close
					// button here opens the tab bar for a logged-in user with a name, and the
					// login screen otherwise.
					findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(UtilsMe.isLogin(mContext) && !MyUtil.isEmpty(myglobal.user.getUserName())){
								Intent it = new Intent("com.elvorio.wsy.action.ShowTabbar");
								mContext.sendBroadcast(it);
							}else{
								goToLoginLocal();
								
							}
						}
					});
				}else{
					findViewById(R.id.btnClose).setVisibility(View.GONE);
					
					createFloatView();
				}
			}else{
				findViewById(R.id.btnClose).setVisibility(View.GONE);
			}
			btnBack.setVisibility(View.INVISIBLE);
		}
		
		
		
		// The login-return URL wins; a saved URL is used only when no link was passed in;
		// otherwise the passed link is used with the credentials added.
		if (m_loginReturnLinkpath != null) {
			BrowseWebPage(MyUtil.getFangwenUrl(mContext, m_loginReturnLinkpath, "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
		} else if (myglobal.webviewUrl != null && m_strLinkpath == null) {
			try {
				Uri parsedUrl = Uri.parse(myglobal.webviewUrl);
				// Keeps the scheme (https stays https, anything else becomes http), the host, any
				// explicit port (getPort is -1 when there is none) and the path. It then rewrites
				// the query. Example: a saved https URL with port 8443, path /p and query
				// user_id=5&x=1 becomes the same host with :8443/p?user_id=<current id>&x=1&. The
				// trailing '&' is kept.
				String url = "";
				if (parsedUrl.toString().startsWith("https://"))
					url += "https://";
				else
					url += "http://";
				
				url += parsedUrl.getHost();
				
				if (parsedUrl.getPort() != -1)
					url += ":" + parsedUrl.getPort();
				
				url += parsedUrl.getPath();
				url += "?";
				
				// Rebuild the saved URL, replacing the user credentials with the current user's
				Set<String> set = parsedUrl.getQueryParameterNames();
				for (String name : set) {
					if (name.equals("user_id"))
						url += name + "=" + myglobal.user.getThird_userIdx() + "&";
					else if (name.equals("openid"))
						url += name + "=" + myglobal.user.getThird_weixin_openid() + "&";
					else if (name.equals("fromuser"))
						url += name + "=" + myglobal.user.getThird_weixin_openid() + "&";
					else if (name.equals("password"))
						url += name + "=" + myglobal.user.getUserPassword() + "&";
					else
						url += name + "=" + parsedUrl.getQueryParameter(name) + "&";
				}
				
				BrowseWebPage(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BrowseWebPage(MyUtil.getFangwenUrl(mContext, m_strLinkpath, "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
		}

		lCurrentUserIdx = myglobal.user.getThird_userIdx();
		                                                              
		initImagePath();
		
		// The reference URL is built from the same link and credentials as the start URL, so
		// onPageFinished can recognise that page by its host and query.
		ifPictureMes = getIntent().getBooleanExtra("web_if_show_buttom_all", false);
		if (ifPictureMes) {
			try {
				String url = MyUtil.getFangwenUrl(mContext, m_strLinkpath, "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword());
				pictureMesUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		buttomRelativeLayout = (RelativeLayout)findViewById(R.id.buttom_webview);
		readAllTextView = (TextView)findViewById(R.id.buttom_readall_webview);
		readAllTextView.setOnClickListener(this);
		touSuTextView = (TextView)findViewById(R.id.buttom_tousu_webview);
		touSuTextView.setOnClickListener(this);
		
		if (getIntent().getBooleanExtra("web_if_hide_topright_all", false)) {
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
			((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		}
		
		// Registered after the WebView is set up, because a received broadcast calls changeUser,
		// which loads into mWebView.
		myReceiver = new TavPageWebBroadcastReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.wsy.broadcast.web_changeuser");
		registerReceiver(myReceiver, myIntentFilter);
	}
	
	/**
	 * A different user reloads the original link with the new credentials. The same user, after
	 * the first resume, reloads the URL saved in onPause. The same user before the first resume
	 * leaves the page as it is.
	 */
	private void changeUser() {
		if (lCurrentUserIdx != myglobal.user.getThird_userIdx()) {
			mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, m_strLinkpath, "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));			
		} else if (!bFirst) {
			mWebView.loadUrl(UtilsMe.getSouyePageUrl(mContext));
		} 
	}
	
	/**
	 * Builds the path from the package name under external storage. The default icon is written as
	 * a quality-100 JPEG only when the file does not yet exist, so later calls reuse it. Any
	 * failure, including a missing directory, sets strShareImage to null.
	 */
	private void initImagePath() {
		try {
			String appName = MyGlobal.getInstance().getPackageName();
			String cachePath = Environment.getExternalStorageDirectory().getPath() + "//" + appName + ".temp//";
			Bitmap pic = null;
			
			strShareImage = cachePath + FILE_NAME;
	        File file = new File(strShareImage);
	        if (!file.exists()) {
	            file.createNewFile();
	            
	            pic = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
	            
	            FileOutputStream fos = new FileOutputStream(file);
	            pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	            fos.flush();
	            fos.close();
	        }
		} catch (Throwable t) {
			t.printStackTrace();
			strShareImage = null;
		}
	}
	
	/**
	 * Configures the settings, clients and download handler before loading. Init calls this once,
	 * so the version suffix is added to the user agent once per activity.
	 */
	private void BrowseWebPage(String url) {
		String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		mWebView.getSettings().setAppCachePath(appCacheDir);
		String ua = mWebView.getSettings().getUserAgentString();
		mWebView.getSettings().setUserAgentString(ua + "; sr_wsy_xy_user/" + Utils.getVersionName(this));
		
		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		
		// Downloads are not saved in-app: the URL is handed to any app that handles ACTION_VIEW
		// for it.
		mWebView.setDownloadListener(new DownloadListener() {
             @Override
             public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {

                 Uri uri = Uri.parse(url); 

                 Intent intent = new Intent(Intent.ACTION_VIEW, uri); 

                 startActivity(intent);
             }
         });
		
		if(m_loginReturnLinkpath == null){
			mWebView.loadUrl(url);
		}else{
			String returnData = getIntent().getStringExtra("login_return_data");
			if(!MyUtil.isEmpty(returnData)){
				try {
					// Post the saved form data back to the page that requested the login
					JSONObject object = new JSONObject(returnData);
			        int length = object.length();
			        Iterator<String> iterator = object.keys();
			        StringBuffer stringBuffer = new StringBuffer("");
			        for(int index = 0; index < length; index++){
			            String key = iterator.next();
			            String value = object.getString(key);
			            if(index == length-1){
			                stringBuffer.append(key + "=" + value);
			            }else{
			                stringBuffer.append(key + "=" + value + "&");
			            }
			        }
					mWebView.postUrl(url, EncodingUtils.getBytes(stringBuffer.toString(), "BASE64"));
				} catch (JSONException e) {
					e.printStackTrace();
					mWebView.loadUrl(url);
				}
			}else{
				mWebView.loadUrl(url);
			}
		}
		// Exposes JsInterface to page scripts as window.android.
		mWebView.addJavascriptInterface(new JsInterface(this), "android");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled or empty chooser delivers null, so the page's callback is still answered.
		// Clearing the callback afterwards lets the next file input register its own.
		if(requestCode==FILECHOOSER_RESULTCODE)
		{
			if (null == mUploadMessage) return;
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
				 : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;

		}else if(requestCode == 421){
			if (resultCode != Activity.RESULT_OK)
	            return;
			
			if (mContext == null)
				return;

			// Handles the choice from the share sheet opened with request code 421; a missing
			// "selected" extra reads as 0.
			int selected = intent.getIntExtra("selected", 0);
			if(selected == ActionSheetShareActivity.WECHAT_MOMENT)
			{
				call_share(ActionSheetShareActivity.WECHAT_MOMENT);
			}
			else if(selected == ActionSheetShareActivity.SINA)
			{
				call_share(ActionSheetShareActivity.SINA);
			}
			else if(selected == ActionSheetShareActivity.QQ)
			{
				call_share(ActionSheetShareActivity.QQ);
			}
			else if(selected == ActionSheetShareActivity.QZONE)
			{
				call_share(ActionSheetShareActivity.QZONE);
			}
			else if(selected == ActionSheetShareActivity.WECHAT)
			{
				call_share(ActionSheetShareActivity.WECHAT);
			}
			else if(selected == ActionSheetShareActivity.BROWSER){
				// Opens the page externally only for http or https URLs; any other URL shows the
				// busy toast.
				String wvUrl = mWebView.getUrl();
				if(mWebView == null || MyUtil.isEmpty(wvUrl) || !(wvUrl.startsWith("http://") || wvUrl.startsWith("https://"))){
					shortToast(this, getResources().getString(R.string.system_busy));
				}else{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wvUrl));
					startActivity(browserIntent);
				}
			}else if(selected == ActionSheetShareActivity.COPYLINK){
				MyUtil.copyToClipboard(mContext, MyUtil.getFenxiangUrl(mContext, mWebView.getUrl(), myglobal.user.getThird_userIdx(), "41"));
			}else if(selected == ActionSheetShareActivity.REFRESH){
				refresh();
			}
		}else if(requestCode == LOGINRETURN_RESULTCODE)
			refresh();
	}
	
	/**
	 * Posting runs the load on the view's thread. It reloads the current URL through getFangwenUrl
	 * with the current user's credentials.
	 */
	private void refresh(){
		mWebView.post(new Runnable() {
	        @Override
	        public void run() {
        		mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, mWebView.getUrl(), "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
	        }
        });
	}
	
	/**
	 * The share link is always derived from the current URL. With type 3, the app name, page title
	 * and default icon are used, or the caller's values when ifFromPT is set. Otherwise the page's
	 * values are used, empty ones falling back to defaults.
	 */
	private void call_share(int share_type){
		String title, desc, imgUrl;
		String linkUrl = MyUtil.getFenxiangUrl(mContext, mWebView.getUrl(), myglobal.user.getThird_userIdx(), "41");
		
		if(webShareType != 3){
			if(MyUtil.isEmpty(webShareTitle))
				title = this.getResources().getString(R.string.app_name);
			else
				title = webShareTitle;
			if(MyUtil.isEmpty(webShareDesc))
				desc = m_strPageTitle;
			else
				desc = webShareDesc;
			if(MyUtil.isEmpty(webShareImgUrl))
				imgUrl = "http://app.sharehost.example:80/YAChatManage/resources/images/icon_app.png";
			else
				imgUrl = webShareImgUrl;
			
			final int finalShare_type = share_type;
			final String finalLinkUrl = linkUrl; 
			final String finalTitle = title; 
			final String finalDesc = desc; 
			final String finalImgUrl = imgUrl; 
			// The page's image is fetched first. If that fails, the share goes ahead with the
			// default icon instead of the page's URL; only success uses finalImgUrl.
			imageLoader.loadImage(webShareImgUrl, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					share(finalShare_type, finalLinkUrl, finalTitle, finalDesc, "http://app.sharehost.example:80/YAChatManage/resources/images/icon_app.png");
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					share(finalShare_type, finalLinkUrl, finalTitle, finalDesc, finalImgUrl);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}else{
			title = this.getResources().getString(R.string.app_name);
	        desc = m_strPageTitle;
	        imgUrl = "http://app.sharehost.example:80/YAChatManage/resources/images/icon_app.png";
	        
	        if(ifFromPT){
	        	title = titleFromPT;
		        desc = contentFromPT;
		        imgUrl = imgFromPT;
	        }
	        final int finalShare_type = share_type;
			final String finalLinkUrl = linkUrl; 
			final String finalTitle = title; 
			final String finalDesc = desc; 
			final String finalImgUrl = imgUrl; 
			
			share(finalShare_type, finalLinkUrl, finalTitle, finalDesc, finalImgUrl);
		}
	}
	
	/**
	 * Each platform gets its own layout: WeChat Moments folds the title into the display title as
	 * "【title】 desc"; Sina uses ShareSdkItem1 with the local image file and shareLst; QZone sends
	 * the local file path instead of the remote image. Any other type does nothing.
	 */
	private void share(int share_type, String linkUrl, String title, String desc, String stringImgUrl){
		if(share_type == ActionSheetShareActivity.WECHAT){
	        ShareSdkUtil.showShare(WebviewTabPageActivity.this, ShareSdkItem.getInstance()
					.setTitle(title)
					.setContent(desc)
					.setImgUrl(stringImgUrl)
					.setLinkUrl(linkUrl)
					.setPlatform(Wechat.NAME));
		}else if(share_type == ActionSheetShareActivity.WECHAT_MOMENT){
			ShareSdkUtil.showShare(WebviewTabPageActivity.this, ShareSdkItem.getInstance()
					.setTitle("【" + title + "】  " + desc)
					.setContent(desc)
					.setImgUrl(stringImgUrl)
					.setLinkUrl(linkUrl)
					.setPlatform(WechatMoments.NAME));
		}else if(share_type == ActionSheetShareActivity.SINA){
			ShareSdkUtil.showShare1(WebviewTabPageActivity.this, ShareSdkItem1.getInstance()
					.setTitle(title)
					.setComment("【" + title + "】  " + desc + " " + linkUrl)
                    .setText("【" + title + "】  " + desc)
                    .setImagePath(strShareImage)
                    .setFilePath(strShareImage) 
                    .setImgUrl(stringImgUrl) 
                    .setUrl(linkUrl) 
                    .setPlatform(SinaWeibo.NAME) 
                    .setCallBack(shareLst)

                    .setSiteUrl(linkUrl));
		}else if(share_type == ActionSheetShareActivity.QZONE){
			ShareSdkUtil.showShare(WebviewTabPageActivity.this, ShareSdkItem.getInstance()
					.setTitle(title)
					.setContent(desc)
					.setImgUrl(strShareImage)
					.setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME));
		}else if(share_type == ActionSheetShareActivity.QQ){
			ShareSdkUtil.showShare(WebviewTabPageActivity.this, ShareSdkItem.getInstance()
					.setTitle(title)
					.setContent(desc)
					.setImgUrl(stringImgUrl)
					.setLinkUrl(linkUrl)
					.setPlatform(QQ.NAME));
		}
	}

	/**
	 * Sina share callback whose handlers are all empty, so share results are ignored.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
        }
        
        @Override
        public void onComplete(Platform arg0, int arg1,
                HashMap<String, Object> arg2) {
        }
        
        @Override
        public void onCancel(Platform arg0, int arg1) {
        }
    };
    
	/**
	 * Shows a button, with its image taken from the app config, that can be dragged and clicked.
	 * The touch listener moves it and decides whether a release counts as a drag; the click
	 * listener handles the taps.
	 */
	private void createFloatView() {

		SCREENW = UtilsMe.getScreenW(this);
		SCREENH = UtilsMe.getScreenH(this);
		DIS = 20;

		RoundedImageView btnBell = (RoundedImageView)findViewById(R.id.btnBell);
		
		String backHomeImage = null;
		try {
			backHomeImage = MyGlobal.appDataInfo.getString("backHomeImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showImageByLoader(backHomeImage, btnBell, optionsIcon, 0);
		btnBell.setVisibility(View.VISIBLE);
		btnBell.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
				
	    		final int action = event.getAction();
	    		switch (action) {
	    			case MotionEvent.ACTION_DOWN:
	    				lastX = (int) event.getRawX();
	    				lastY = (int) event.getRawY();
	    				
	    				downX = lastX;
	    				downY = lastY;
	    				break;
	    				
					case MotionEvent.ACTION_MOVE:
						
						// Moves the view by the change since the last event, then clamps it to the
						// screen. For example, with SCREENW 1080 and a 120-wide button dragged to
						// a left edge of 1000, r becomes 1120, which is clamped to 1080, so l
						// becomes 960.
						int disX = (int) event.getRawX() - lastX;
	    				int disY = (int) event.getRawY() - lastY;

	    				int l = v.getLeft() + disX;
	    	            int b = v.getBottom() + disY;
	    	            int r = v.getRight() + disX;
	    	            int t = v.getTop() + disY;
	    	            
	    	            if (l < 0) {
	    	            	l = 0;
	    	            	r = l + v.getWidth();
	    	            }
	    	            if (t < 0) {
	    	            	t = 0;
	    	            	b = t + v.getHeight();
	    	            }
	    	            
	    	            if (r > SCREENW) {
	    	            	r = SCREENW;
	    	            	l = r - v.getWidth();
	    	            }
	    	            
	    	            if (b > SCREENH) {
	    	            	b = SCREENH;
	    	            	t = b - v.getHeight();
	    	            }
	    				
	    	            v.layout(l, t, r, b);
	    	            
	    	            lastX = (int) event.getRawX();
	    				lastY = (int) event.getRawY();
	    				
	    				v.postInvalidate();
						break;
					// Total travel above DIS (20) on either axis returns true, which consumes the
					// release so the click listener does not fire. A shorter touch returns false
					// and is treated as a click.
					case MotionEvent.ACTION_UP:
						int upX = (int) event.getRawX();
						int upY = (int) event.getRawY();
						
						// A drag consumes the event so it is not treated as a click
						if (Math.abs(upX - downX) > DIS || Math.abs(upY - downY) > DIS) {
							bRet = true;
						}
						
						break;
					default:
						break;
	    		}
				
				return bRet;
			}
		});
		
		btnBell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the close-button listener in init, this check does not also require a
				// non-empty user name.
				if(UtilsMe.isLogin(mContext)){
					Intent it = new Intent("com.elvorio.wsy.action.ShowTabbar");
					mContext.sendBroadcast(it);
				}else{
					goToLoginLocal();
				}
			}
		});
	}
	
	/**
	 * Starts the login without expecting a result, so this page is not refreshed afterwards.
	 */
	private void goToLoginLocal(){
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		it.putExtra("call_type", 1);
		startActivity(it);
	}
	
	private void goToLogin(){
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		it.putExtra("call_type", 1);
		startActivityForResult(it, LOGINRETURN_RESULTCODE);
	}
	
	/**
	 * Uses the same extra keys that init reads, so a later instance of this activity can POST the
	 * data back to the URL.
	 */
	private void goToLogin(String url, String data){
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		it.putExtra("call_type", 1);
		it.putExtra("login_return_url", url);
		it.putExtra("login_return_data", data);
		startActivityForResult(it, LOGINRETURN_RESULTCODE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btnBack:
				// When there is no history, only pages opened from PT or as "other" pages finish;
				// a home tab page ignores the tap.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else if(ifFromPT || ifOther) {
					finish();
				}
				break;
				
			case R.id.btnClose:
				finish();
				break;
			
			case R.id.buttom_readall_webview: {
				mWebView.post(new Runnable() {
			        @Override
			        public void run() {
		        		mWebView.loadUrl("javascript:linkReadAllPath()");
			        }
		        });
				
				break;
			}
			case R.id.buttom_tousu_webview: {
				Intent itreportActivity = new Intent(mContext, reportActivity.class);
				itreportActivity.putExtra("IT_KEY_IDX", 123);
				itreportActivity.putExtra("noreport", true);
				startActivity(itreportActivity);
				
				break;
			}
			case R.id.loOption:
				// Resets the share fields to type 3, then asks the page script getAppShareData,
				// which may answer through androidGetShareDate, then opens the share sheet. Only
				// an answer that arrives before the user picks affects the share.
				webShareTitle = "";
				webShareDesc = "";
				webShareImgUrl = "";
				webShareType = 3;
				
				mWebView.post(new Runnable() {
			        @Override
			        public void run() {
			        	String loadUrl = "javascript:getAppShareData();";
		        		mWebView.loadUrl(loadUrl);
			        }
		        });
				
				Intent it = new Intent(this, ActionSheetShareActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
				startActivityForResult(it, 421);
				break;
				
			case R.id.layout_fresh:
				mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, mWebView.getUrl(), "41", myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(), myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
				
				break;
				
			case R.id.save_dialog_tv:
				// Triggered by the save button of the dialog opened from the image long press; it
				// downloads imgurl off the main thread.
				new SaveImage().execute();
				
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else if(!ifOther){
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Keeps this view in the global so initWebView can pick it up next time.
		myglobal.webview = mWebView;
		
	}
	
	private void initWebView() {
		if (myglobal.webview != null){
			mWebView = myglobal.webview;
		}
	}

	private class JsInterface {
        private Context jContext;

        public JsInterface(Context context) {
            jContext = context;
        }

        /**
         * Clears any stored return target, then checks login 300 ms later. A page that wants a
         * POST-back must call the two-argument androidLogin after this one and within that delay,
         * because this call would erase values set earlier. A logged-in user just gets a refresh.
         */
        @JavascriptInterface
        public void androidLogin() {
        	returnUrl="";
        	returnData="";
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!UtilsMe.isLogin(jContext)) {
                        if(MyUtil.isEmpty(returnUrl))
                            goToLogin();
                        else
                        	goToLogin(returnUrl, returnData);
                    } else{
                    	refresh();
                    }
                }
            }, 300);
        }

        @JavascriptInterface
        public void androidLogin(String strUrl, String strData) {
        	returnUrl = strUrl;
        	returnData = strData;
        }
        
        /**
         * Needs all four keys. A missing key sets the type back to 3 (defaults), though fields
         * read before the failing key keep their new values.
         */
        @JavascriptInterface
        public void androidGetShareDate(String data) {
        	try {
                JSONObject object = new JSONObject(data);
                webShareTitle = object.getString("title");
                webShareDesc = object.getString("desc");
                webShareImgUrl = object.getString("imgUrl");
                webShareType = object.getInt("share_type");
            } catch (JSONException e) {
            	webShareType = 3;
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Saves the long-pressed image. The file is named "sucaiku_" plus the last path segment
	 * without its query: for example, a URL ending in /b/pic.jpg?x=1 becomes sucaiku_pic.jpg,
	 * placed in the user's month directory.
	 */
	private class SaveImage extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			String result;
			
			try {
				String[] m_strImgUrls = imgurl.split("/");
				String picname;
				if(m_strImgUrls[m_strImgUrls.length-1].contains("?")){
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length-1].split("[?]")[0];
				}else{
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length-1];
				}
				
				String dir = MyUtil.getMonthPath(mContext, myglobal.user.getThird_userIdx(), 1, 0);
				String path = dir + picname;
				File file = new File(path);
				
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// A 10-second connect timeout. The body is read only on HTTP 200; any exception
				// gives the failure message instead of the success one.
				conn.setConnectTimeout(10000);
			
				InputStream inputStream = null;
				if (conn.getResponseCode() == 200)
					inputStream = conn.getInputStream();
				
				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				
				result = getResources().getString(R.string.label_save_successfully);
				
				
				// Asks the media scanner to index the new file so it appears in the gallery.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
			} catch (Exception e) {
				result = getResources().getString(R.string.label_save_failed);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the toast can be shown here.
			shortToast(mContext, result);
		}
	}
	
	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			boolean ret = true;
			
			if (mContext == null) return ret;
			
			DebugLog.i("url:" + url);
			
			// After an alipays launch, the payment page that follows is undone with goBack, and
			// the flag is cleared so this happens only once.
			if(url.startsWith("https://mapi.alipay.com") && firstAlipaysUrl){
				view.goBack();
				firstAlipaysUrl = false;
				return false;
			}
			
			if(firstAlipaysUrl && !url.equals("https://mapi.alipay.com") && !url.startsWith("alipays")){
				firstAlipaysUrl = false;
			}
			
			if (url.startsWith("tel:")) {
				MyUtil.gotoIntentCallPhone(mContext, url);
			}else if (url.startsWith("mailto")) {
				MyUtil.gotoIntentCallEmail(mContext, url, null, "");
			}else if (!url.startsWith("http") && url.indexOf("://") > 0){
				if(url.startsWith("alipays")){
					firstAlipaysUrl = true;
					// The same alipays URL seen again is let through to the view instead of
					// launching the app a second time.
					if(url.equals(alipaysUrl))
						return false;
					alipaysUrl = url;
				}
				try {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity(it);
					flag_redirect = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				ret = false;
			}
			
			return ret;
		}

        @Override
        public void onPageFinished(WebView view, String url){
        	if(!ifLoadError)
        		netErrorLinearLayout.setVisibility(View.GONE);
        	
        	try {
				URL pageUrl = new URL(url);
				// Matches pages whose host equals the reference host and whose query contains the
				// reference query. On a match, the page's own read-all link is hidden by script
				// and the native bar is shown instead.
				if (ifPictureMes && pageUrl.getHost().equals(pictureMesUrl.getHost()) && pageUrl.getQuery() != null && pageUrl.getQuery().contains(pictureMesUrl.getQuery())){
					mWebView.post(new Runnable() {
				        @Override
				        public void run() {
			        		mWebView.loadUrl("javascript:hideLinkReadAll()");
				        }
			        });
					
					buttomRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					buttomRelativeLayout.setVisibility(View.GONE);
				}
			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
        	// Lifts the image block set in onPageStarted, now that the page has loaded.
        	mWebView.getSettings().setBlockNetworkImage(false);
        	
        	if (view.getTitle() != null && !view.getTitle().equals("")){
        		m_strPageTitle = view.getTitle();
        		tvTitle.setText(m_strPageTitle);
        	}
        	
        	// Home tab pages show the back button only when there is history to go back to; for
        	// "other" pages it stays visible, as set in init.
        	if(!ifOther){
        		if (mWebView.canGoBack()) {
        			btnBack.setVisibility(View.VISIBLE);
    			} else {
    				btnBack.setVisibility(View.INVISIBLE);
    			}
        	}
			
			
        	setProgressBarIndeterminateVisibility(true);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	ifLoadError = false;
        	
        	// Network images stay blocked until onPageFinished.
        	mWebView.getSettings().setBlockNetworkImage(true);
        	
        	setProgressBarIndeterminateVisibility(true);
            super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            
            // The flag keeps the onPageFinished that follows this error from hiding the panel
            // again.
            ifLoadError = true;
            netErrorLinearLayout.setVisibility(View.VISIBLE);
        }

	}
	

	
	private class MyWebChromeClient extends WebChromeClient {  
		@Override  
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) { 
			return super.onJsAlert(null, url, message, result);
		}  
	  
	  
		@Override  
		public boolean onJsConfirm(WebView view, String url, final String message,
				final com.tencent.smtt.export.external.interfaces.JsResult result) {
			
			// Returning true means the app resolves the result itself. After 2 s, the confirm is
			// cancelled and the activity closed if the user was sent to another app or the
			// activity is finishing; otherwise the dialog is shown.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(flag_redirect || isFinishing()) {
						result.cancel();
						finish();
					} else {
						MyUtil.showJsConfirm(WebviewTabPageActivity.this, message, result);
					}
				}
			}, 2000);
			return true;
		}
        public void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            this.openFileChooser(uploadMsg, "");
        }
        /**
         * Every file-chooser variant ends here, and acceptType is ignored: it stores the callback
         * and opens a chooser for any type. The size span makes everything after the first four
         * characters 11 px. The choice comes back in onActivityResult under
         * FILECHOOSER_RESULTCODE.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType)
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            String title = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
            SpannableStringBuilder sps = new SpannableStringBuilder(title);
            sps.setSpan(new AbsoluteSizeSpan(11), 4, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            startActivityForResult(Intent.createChooser(i,sps), FILECHOOSER_RESULTCODE);
        }
        
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture)
        {
            this.openFileChooser(uploadFile, "");
        }
	}
	
	public class TavPageWebBroadcastReceiver extends BroadcastReceiver {  
		
		@Override  
		public void onReceive(Context context, Intent it) {  
			
			// Registered in init for this action only; it reloads the page through changeUser.
			if (it.getAction().equals("com.elvorio.wsy.broadcast.web_changeuser")){
				changeUser();
			} 
		}
	}
}
