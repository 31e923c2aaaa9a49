/*
 * Shows a web page in an X5 WebView and adds sharing, image saving and hand-off of non-web links
 * to other apps. onCreate reads the intent extras, rewrites the URL with the user's identifiers
 * through MyUtil.getFangwenUrl and loads it through BrowseWebPage, which installs the two client
 * classes and the "android" JavaScript bridge. The options button opens ActionSheetShareActivity
 * with request code 421, and onActivityResult turns its choice into call_share, a browser launch,
 * a copied link or a reload. A long press on an image stores its URL in imgurl for SaveImage,
 * which runs from the dialog's save button. WebViewClientClass shares the flags flag_redirect,
 * firstAlipaysUrl and ifLoadError with the chrome client and onPageFinished.
 */
package com.elvorio.wsy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.X5WebView;

/**
 * 网页浏览页面：分享、长按保存图片、处理第三方协议跳转
 */
public class webviewActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * onReceivedError shows this layout, and onPageFinished hides it only while ifLoadError is
	 * still false.
	 */
	private LinearLayout netErrorLinearLayout;		// 网络错误提示信息layout

	/**
	 * Request code for the file chooser, checked in onActivityResult; the share sheet uses 421
	 * instead.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;

	/**
	 * Pending callback from a page file input, set in openFileChooser; onActivityResult answers it
	 * once with a Uri or null, then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;

	X5WebView mWebView = null;
	/**
	 * Set once an external-scheme intent has been started; a delayed JS confirm then cancels and
	 * closes the activity.
	 */
	boolean flag_redirect = false;

	/**
	 * url keeps the rewritten start URL, not the current page, and call_share builds its link from
	 * it; title is filled from the page only when no title extra was given.
	 */
	String url = "", title = "", shareImage = "", shareTitle = "",
			shareContent = "", paramTitle = "";
	/**
	 * When true the options button is hidden, so the share sheet cannot be opened.
	 */
	boolean hideFunc = false;

	// 是否允许用户协议
	boolean bYonghuXieye = false;
	private RelativeLayout buttomRelativeLayout;
	private TextView readAllTextView;
	private TextView touSuTextView;

	/**
	 * Parsed from the start URL only in picture-message mode; its host and query decide in
	 * onPageFinished whether the bottom bar shows.
	 */
	private URL pictureMesUrl;

	private boolean ifPictureMes = false;

	// 记录是否加载出错
	private boolean ifLoadError = false;

	/**
	 * Last alipays-scheme URL launched; the same URL arriving again is not launched a second time.
	 */
	private String alipaysUrl;

	/**
	 * Set when an alipays URL is launched, so the next load of the mapi gateway goes back instead;
	 * any other non-alipays URL clears it.
	 */
	private boolean firstAlipaysUrl = false;

	RelativeLayout btnClose;
	TextView tvTitle;
	/**
	 * Local JPEG path written by initImagePath, or null if writing failed; the Weibo and QZone
	 * shares use it.
	 */
	private String strShareImage;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		netErrorLinearLayout = (LinearLayout) findViewById(R.id.layout_error);
		findViewById(R.id.layout_fresh).setOnClickListener(this);
		mWebView = (X5WebView) findViewById(R.id.webView);
		//侦听长按事件
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

		    @Override
		    public boolean onLongClick(View v) 
		    {
		        boolean reValue = false;
		        WebView.HitTestResult result = mWebView.getHitTestResult();
		        if (null == result)
		            return false;
		        int type = result.getType();
		        switch (type)
		        {
		            // For an image hit, getExtra gives the image URL. The dialog gets this
		            // activity as its click listener, so its save button reaches onClick.
		            case WebView.HitTestResult.IMAGE_TYPE:
						imgurl = result.getExtra();
						SaveCancleDialog dlg = new SaveCancleDialog(webviewActivity.this, R.style.DialogSlideAnim, webviewActivity.this);
						Window window =  dlg.getWindow();
						WindowManager.LayoutParams wlp = window.getAttributes();
						wlp.gravity = Gravity.BOTTOM;
						// Anchors the dialog at the bottom and clears FLAG_DIM_BEHIND so the page
						// stays undimmed behind it.
						wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
						window.setAttributes(wlp);
						dlg.show();
		                break;
		        }
		        // 除未知类型外都消费长按事件
		        reValue = type != WebView.HitTestResult.UNKNOWN_TYPE;
		        return reValue;
		    }
		});
		mWebView.setVerticalScrollbarOverlay(true);
		// The X5 extension can be null, so scroll-bar fading is changed only when it exists.
		if (mWebView.getX5WebViewExtension() != null) {
			mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
		}
		
		RelativeLayout btnBack = ((RelativeLayout) findViewById(R.id.btnBack));
		btnBack.setOnClickListener(this);
		
		Intent it = getIntent();
		url = it.getStringExtra("web_load_url");

		paramTitle = it.getStringExtra("web_title");
		// The same extra fills both fields: paramTitle fixes the toolbar title, shareTitle becomes
		// the share title.
		shareTitle = it.getStringExtra("web_title");
		shareImage = it.getStringExtra("web_share_pt_picture");
		shareContent = it.getStringExtra("web_share_pt_content");
		hideFunc = it.getBooleanExtra("web_if_hide_topright_all", false);

		// Adds the user's identifiers and password through getFangwenUrl; the refresh and reload
		// paths repeat this call so reloaded pages carry the same parameters.
		url = MyUtil.getFangwenUrl(mContext, url, "41",
				myglobal.user.getThird_userIdx(),
				myglobal.user.getThird_weixin_openid(),
				myglobal.user.getThird_weixin_openid(),
				myglobal.user.getUserPassword());

		tvTitle = ((TextView) findViewById(R.id.tvTitle));
		// INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
		if (hideFunc) {
			((RelativeLayout) findViewById(R.id.loOption))
					.setVisibility(View.INVISIBLE);
		}
		else {
			((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.loOption))
					.setOnClickListener(this);
		}

		if (!MyUtil.isEmpty(paramTitle))
			tvTitle.setText(paramTitle);
		else {
				tvTitle.setText("");
		}

		btnClose = ((RelativeLayout) findViewById(R.id.btnClose));
		btnClose.setOnClickListener(this);
		btnClose.setVisibility(View.VISIBLE);
		// Loading starts here; initImagePath then writes its file on the main thread before
		// onCreate returns.
		BrowseWebPage(url);

		// 得到默认头像路径
		initImagePath();

		ifPictureMes = getIntent().getBooleanExtra("web_if_show_buttom_all", false);

		if (ifPictureMes){
			try {
				// If the URL is malformed, pictureMesUrl stays null.
				pictureMesUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		// 简易contract条
		buttomRelativeLayout = (RelativeLayout) findViewById(R.id.buttom_webview);

		readAllTextView = (TextView) findViewById(R.id.buttom_readall_webview);
		readAllTextView.setOnClickListener(this);

		touSuTextView = (TextView) findViewById(R.id.buttom_tousu_webview);
		touSuTextView.setOnClickListener(this);

	}

	/**
	 * Writes the default icon once, as a JPEG at quality 100, to pic_wsy.jpg under a package-named
	 * .temp folder on external storage, and reuses it later. createNewFile throws when that folder
	 * does not exist, and every such failure leaves strShareImage null.
	 */
	private void initImagePath() {
		try {
			String strPath;

			String appName = MyGlobal.getInstance().getPackageName();
			strPath = Environment.getExternalStorageDirectory().getPath() + "//"
					+ appName + ".temp//";

			strShareImage = strPath + "pic_wsy.jpg";

			File file = new File(strShareImage);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			strShareImage = null;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void BrowseWebPage(String url) {

		// Mode 0 makes the cache folder private to the app.
		final String dir = this.getApplicationContext().getDir("cache", 0).getPath();
		mWebView.getSettings().setAppCachePath(dir);

		//添加UA标识用户角色
		String ua = mWebView.getSettings().getUserAgentString();
		// Appends "; sr_wsy_xy_user/" and the app's version name to the default user agent so the
		// page can tell it runs inside this app.
		mWebView.getSettings().setUserAgentString(ua + "; sr_wsy_xy_user/" + Utils.getVersionName(this));

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		// Downloads are not saved here; the URL goes to any app that can view it.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		DebugLog.i(url);
		mWebView.loadUrl(url);

		// Page scripts reach JsInterface as window.android.
		mWebView.addJavascriptInterface(new JsInterface(this), "android");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled pick or an empty intent passes null, which tells the page nothing was
			// chosen; clearing the callback lets the next chooser start fresh.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		// 421 is the share sheet started from loOption; a missing "selected" extra reads as 0.
		if (requestCode == 421) {
			if (resultCode == RESULT_OK) {
				if (mContext != null) {
					// 获取用户选择
					int selected = intent.getIntExtra("selected", 0);

					if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
						call_share(ActionSheetShareActivity.WECHAT_MOMENT);
					} else if (selected == ActionSheetShareActivity.SINA) {
						call_share(ActionSheetShareActivity.SINA);
					} else if (selected == ActionSheetShareActivity.QQ) {
						call_share(ActionSheetShareActivity.QQ);
					} else if (selected == ActionSheetShareActivity.QZONE) {
						call_share(ActionSheetShareActivity.QZONE);
					} else if (selected == ActionSheetShareActivity.WECHAT) {
						call_share(ActionSheetShareActivity.WECHAT);
					} else if (selected == ActionSheetShareActivity.BROWSER) {
						// Opens the page currently shown, not the start URL.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(mWebView.getUrl()));
						startActivity(browserIntent);
					} else if (selected == ActionSheetShareActivity.COPYLINK) {
						// Copies a share link built from the current page, whereas call_share uses
						// the start URL.
						MyUtil.copyToClipboard(
								mContext,
								MyUtil.getFenxiangUrl(mContext,
										mWebView.getUrl(),
										myglobal.user.getThird_userIdx(), "41"));
					} else if (selected == ActionSheetShareActivity.REFRESH) {
						// Refresh reloads the current URL with the user parameters added again.
						mWebView.loadUrl(MyUtil.getFangwenUrl(
								mContext,
								mWebView.getUrl(),
								"41",
								myglobal.user.getThird_userIdx(),
								myglobal.user.getThird_weixin_openid(),
								myglobal.user.getThird_weixin_openid(),
								myglobal.user.getUserPassword()));
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Also receives the save button of the long-press dialog, which gets this activity as its
		// listener.
		switch (v.getId()) {
		case R.id.btnBack:
			// Steps back through page history and closes the screen only when there is none left.
			if (mWebView.canGoBack())
				mWebView.goBack();
			else
				finish();
			break;
		case R.id.loOption:
			// 显示更多选项对话框
			Intent it = new Intent(this, ActionSheetShareActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE",
					ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
			startActivityForResult(it, 421);
			
			break;

		case R.id.btnClose:
			finish();
			break;

		case R.id.buttom_readall_webview:
			// Relies on the loaded page defining linkReadAllPath.
			mWebView.loadUrl("javascript:linkReadAllPath()");
			break;

		case R.id.buttom_tousu_webview:
			Intent itreportActivity = new Intent(mContext, reportActivity.class);
			itreportActivity.putExtra("IT_KEY_IDX", 123);
			itreportActivity.putExtra("noreport", true);

			startActivity(itreportActivity);
			break;

		// 重新加载webview
		case R.id.layout_fresh:
			// Retry for the error layout, reloading the current URL with the user parameters.
			mWebView.loadUrl(MyUtil.getFangwenUrl(mContext, mWebView.getUrl(), "41",
					myglobal.user.getThird_userIdx(), myglobal.user.getThird_weixin_openid(),
					myglobal.user.getThird_weixin_openid(), myglobal.user.getUserPassword()));
			break;

			//保存图片
			case R.id.save_dialog_tv:
				// Downloads whatever imgurl the most recent image long press stored.
				new SaveImage().execute();
				break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back works like btnBack: history first, then the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is detached from its parent before destroy; any exception is swallowed
			// so teardown continues.
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
			mainLayout.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		} catch (Exception e) {
		}

		if (mWebView != null) {
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.getSettings().setJavaScriptEnabled(false);
			mWebView.clearCache(true);
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, final String message,
				final JsResult result) {
			// The confirm is deferred 2000 ms, and returning true tells the WebView this code will
			// complete the result. If an external app was launched meanwhile, or the activity is
			// finishing, the confirm is cancelled and the screen closes; otherwise it is shown.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (flag_redirect || isFinishing()) {
						result.cancel();// 关闭返回确认对话框
						finish();
					} else {
						MyUtil.showJsConfirm(webviewActivity.this, message, result);
					}
				}
			}, 2000);
			return true;
		}

		// 因为是带参数的接口，所以多余的参数用了一个string来进行传递，可以根据需要设置该参数
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// Single-argument form of the chooser callback, forwarded with an empty accept type.
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");

			// 选择对话框title带上提示
			String title = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder sps = new SpannableStringBuilder(title);
			sps.setSpan(new AbsoluteSizeSpan(11), 4, title.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			startActivityForResult(Intent.createChooser(i, sps),
					FILECHOOSER_RESULTCODE);
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			// capture and acceptType are ignored; all forms share one chooser path.
			openFileChooser(uploadMsg, "");
		}
	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// true means the WebView must not load the URL itself; web links are loaded by calling
			// view.loadUrl explicitly and still return true.
			boolean bFlag=true;
			// Without a context, every navigation is blocked.
			if (mContext == null) {
				return bFlag;
			}

			DebugLog.i(url);
			// 支付宝接口返回时不打开支付宝，这里返回上一页
			if (url.startsWith("https://mapi.alipay.com") && firstAlipaysUrl) {
				view.goBack();
				firstAlipaysUrl = false;
				return false;
			}

			// 如果是拆分好的intent，只拦截一次
			if (firstAlipaysUrl && !url.equals("https://mapi.alipay.com") && !url.startsWith("alipays")) {
				firstAlipaysUrl = false;
			}

			// 处理tel,mailto 协议的url
			if (url.startsWith("tel:")) {
				MyUtil.gotoIntentCallPhone(mContext,url);
				bFlag=true;
			} else if (url.startsWith("mailto")) {
				MyUtil.gotoIntentCallEmail(mContext,url,null,"");
				bFlag=true;
			}
			else if (!url.startsWith("http") && url.indexOf("://") > 0) {

				// 对支付宝等协议处理
				if (url.startsWith("alipays")) {
					// 记录是否是第一次支付宝的请求
					firstAlipaysUrl = true;

					// The same alipays URL twice returns false, letting the WebView handle it
					// instead of launching again.
					if (url.equals(alipaysUrl)) {
						return false;
					}
					alipaysUrl = url;
				}

				try {
					Uri uri = Uri.parse(url);

					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					// NEW_TASK starts the target app in its own task; if no app can open it, the
					// exception is logged and the page stays.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
					bFlag=true;
					flag_redirect = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				DebugLog.i(url);
				// http(s) links, and strings without a scheme separator, load in this same view.
				view.loadUrl(url);
			}
			return bFlag;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The error layout stays visible when this load failed; onPageStarted resets the flag
			// for the next load.
			if(!ifLoadError){
				netErrorLinearLayout.setVisibility(View.GONE);
			}
			//处理显示全文的逻辑
			try {
				// The bottom bar shows only in picture mode when the host matches and the query
				// contains the start query. For example, with start "?id=5", a page at the same
				// host with "?id=5&p=2" shows the bar and asks the page to hide its own read-all
				// link.
				URL curPageUrl = new URL(url);
				if (ifPictureMes
						&& curPageUrl.getHost().equals(pictureMesUrl.getHost())
						&& curPageUrl.getQuery() != null
						&& curPageUrl.getQuery().contains(pictureMesUrl.getQuery())) {
					mWebView.loadUrl("javascript:hideLinkReadAll()");
					buttomRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					buttomRelativeLayout.setVisibility(View.GONE);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// The line after this one overwrites the toolbar with any non-empty page title, so
			// paramTitle shows only until the first titled page; title itself is stored only when
			// paramTitle is empty.
			if (MyUtil.isEmpty(paramTitle)
					&& view.getTitle() != null
					&& !view.getTitle().equals("")) {
				title = view.getTitle();
				tvTitle.setText(title);
			}
			if (view.getTitle() != null && !view.getTitle().equals("")) {
				tvTitle.setText(view.getTitle());
			}

			setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);

			// Cleared at each load start, so only an error during the current load keeps the error
			// layout.
			ifLoadError = false;

		}

		//加载出错时触发该方法
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			super.onReceivedError(webView, errorCode, description, failingUrl);

			//标记为加载出错
			ifLoadError = true;
			// The layout's layout_fresh button reloads the page through onClick.
			netErrorLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	public static final String FILE_NAME = "pic_wsy.jpg";

	/**
	 * Builds the share link from the start URL. The title falls back to the app name, the content
	 * to the page title, and the image to a default icon URL.
	 */
	private void call_share(int share_type) {

		final String linkUrl = MyUtil.getFenxiangUrl(mContext, url,
				myglobal.user.getThird_userIdx(), "41");

		final String stitle = MyUtil.isEmpty(shareTitle) ? getResources()
				.getString(R.string.app_name) : shareTitle;
		final String shareImg = MyUtil.isEmpty(shareImage) ? "http://share.example:80/YAChatManage/resources/images/icon_app.png"
				: shareImage;
		final String sContent = MyUtil.isEmpty(shareContent) ? title
				: shareContent;

		final int finalShare_type = share_type;
		final String finalLinkUrl = linkUrl;
		final String finalStitle = stitle;
		final String finalSContent = sContent;
		final String finalShareImg = shareImg;
		// The image load decides which image URL is shared: on failure the default icon URL is
		// used, on completion shareImg.
		imageLoader.loadImage(shareImage, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				share(finalShare_type, finalLinkUrl, finalStitle,
						finalSContent,
						"http://share.example:80/YAChatManage/resources/images/icon_app.png");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				share(finalShare_type, finalLinkUrl, finalStitle,
						finalSContent, finalShareImg);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

	}

	/**
	 * Maps the sheet choice to a platform. The moments title joins both texts, so "News" and "Hi"
	 * give "【News】  Hi". Weibo uses showShare1 with the local strShareImage file and a comment
	 * ending in the link; QZone sends the local path as its image. Any other value shares nothing.
	 */
	private void share (int share_type, String linkUrl, String stitle, String sContent, String shareImg) {
		if (share_type == ActionSheetShareActivity.WECHAT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent).setImgUrl(shareImg)
					.setLinkUrl(linkUrl).setPlatform(Wechat.NAME));
		}
		else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle("【" + stitle + "】  " + sContent)
					.setContent(sContent).setImgUrl(shareImg)
					.setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
		}
		else if (share_type == ActionSheetShareActivity.SINA) {
			ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance()
					.setTitle(stitle)
					.setComment("【" + stitle + "】  " + sContent + " " + linkUrl)
					.setText("【" + stitle + "】  " + sContent)
					.setImagePath(strShareImage).setFilePath(strShareImage)
					.setImgUrl(shareImg).setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME).setCallBack(shareLst)
					.setSiteUrl(linkUrl));
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent)
					.setImgUrl(strShareImage).setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME));
		} else if (share_type == ActionSheetShareActivity.QQ) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle).setContent(sContent).setImgUrl(shareImg)
					.setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}

	/**
	 * Passed only with the Weibo share; none of its handlers take any action.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int i, Throwable throwable) {

		}

		@Override
		public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		}

		@Override
		public void onCancel(Platform platform, int i) {
		}
	};

	/**
	 * Image URL from the latest image long press, read by SaveImage.
	 */
	private String imgurl;

	/**
	 * 保存特定的图片
	 */
	private class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				String[] m_strImgUrls = imgurl.split("/");
				String picname;
				if (m_strImgUrls[m_strImgUrls.length - 1].contains("?")) {
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1].split("[?]")[0];
				} else {
					picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1];
				}

				// 创建文件操作对象
				String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0);
				String path = dir + picname;

				File file = new File(path);

				InputStream inputStream = null;
				// 创建URL
				URL url = new URL(imgurl);

				// 创建链接
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				// Only the connect time is limited, to 10 seconds.
				conn.setConnectTimeout(10000);

				// On any status other than 200, inputStream stays null, the read below throws, and
				// the failure message is returned.
				if (conn.getResponseCode() == 200) {
					inputStream = conn.getInputStream();
				}

				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();

				result = getResources().getString(R.string.label_save_successfully);
				// The media-scanner broadcast makes the saved image show up in the gallery.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));

			} catch (Exception e) {
				// Any error, including a malformed imgurl or an I/O failure, ends in the failure
				// message, not a crash.
				result = getResources().getString(R.string.label_save_failed);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the toast can be shown directly.
			shortToast(mContext, result);
		}
	}

	private class JsInterface {

		private Context jContext;

		public JsInterface(Context context){
			jContext = context;
		}
		@JavascriptInterface
		public void androidLogin(){
			if(!UtilsMe.isLogin(jContext)){
				goToLogin();
			}
		}
	}

	// 前往登录页面
	private void goToLogin() {
		Intent it = new Intent(mContext, PasswordLoginActivity.class);
		// call_type 1 is passed unchanged to PasswordLoginActivity.
		it.putExtra("call_type", 1);
		startActivity(it);
	}

}
