/*
 * Runs the launch screen. It prepares storage, screen size, language and a bundled database, then
 * either shows a splash image with a five-second countdown or, when MyUtil reports a new version,
 * a pager of welcome pages. It sends two requests whose replies come back to the shared handler by
 * call id: id 17 loads the app's remote settings and splash image, and id 18 logs in again with
 * the saved phone and password. Whichever comes first, the loaded image, a failure or the
 * countdown running out, moves on to GonggaoActivity or MainActivity, guarded by the shared flags
 * ifLessThan5 and isNotFirst.
 */
package com.elvorio.wsy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.elvorio.wsy.items.Macro;
import com.elvorio.wsy.items.UserItem;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.DebugLog;
import org.selrivo.GalleryNavigator;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.boot.AlarmReceiver;
import org.selrivo.db.DBUtil;
import org.selrivo.getui.GetuiPushIntentService;
import org.selrivo.getui.GetuiPushService;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

import retrofit2.Call;

public class splashActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * mContext is set to this activity in onCreate; the handlers check it for null before acting.
	 */
	Context mContext;	MyGlobal myglobal = null;
	private Class userPushService = GetuiPushService.class;
	ViewPager pagerWelcome;
	GalleryNavigator navi = null;
	MyBroadcastReceiver myReceiver ;
	/**
	 * isStartNewVersion holds what MyUtil.isStartNewVersion returned: 0 selects the splash screen,
	 * any other value the welcome pager, and values other than 0 and 1 also force copyDB to copy
	 * the database again.
	 */
	AdpWelcome adpWelcome;	boolean flag = false; boolean isFinish = false; int isStartNewVersion = 0;
	boolean isClickedStart = false;
	/**
	 * Four drawables, but the pager and navigator are sized to length-1, so only the first three
	 * are shown as pages.
	 */
	final int[] welcome_ids = {R.drawable.bg_welcome1, R.drawable.bg_welcome2, R.drawable.bg_welcome3, R.drawable.bg_welcome4,
	};
	int call_type = 0;
	private final static int REQUEST_PERMISSION = 0;
	/**
	 * ifLessThan5 turns false when the countdown runs out, isNotFirst turns false on the welcome
	 * pager path or when call_type is not 0, and ifSucGetData turns true once the splash image has
	 * loaded; firstOpen reads ifSucGetData.
	 */
	private boolean ifLessThan5 = true, isNotFirst = true, ifSucGetData = false;
	public final long TIMER_INTERVAL = 1000;
	private final int REFRESH_TIME = 1000;
	/**
	 * Seconds left on the splash countdown; timer_handler takes one off per tick.
	 */
	int remainTime = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		StatService.start(this); // 百度统计
		
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
				
		UtilsMe.initStorage();
		UtilsMe.setScreenW(mContext, Utils.getScreenWidth(this));
		UtilsMe.setScreenH(mContext, Utils.getScreenHeight(this));
		
		String langauge = UtilsMe.getLanguage(this);
		setLanguage(langauge);
		
		MyUtil.loadLoginInfo(this);// load userPhoneNum and userPassword.
				
		// Any value other than 0 skips the splash logic and goes straight to the login buttons.
		call_type = getIntent().getIntExtra("call_type", 0);
		
		// Written once, on the first launch that finds no stored value; later launches keep it.
		String installTime = MyUtil.getStringPreferences(mContext, "installTime");
		if (MyUtil.isEmpty(installTime)){
			installTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			MyUtil.putStringPreferences(mContext, "installTime", installTime);
		}

		if (call_type == 0) {
			isStartNewVersion = MyUtil.isStartNewVersion(mContext);			
			
			// 0 means the splash screen with its countdown; any other value shows the welcome
			// pager and clears isNotFirst so the request callbacks never leave this screen on
			// their own.
			if (isStartNewVersion == 0) {
				findViewById(R.id.pagerWelcome).setVisibility(View.GONE); 
				findViewById(R.id.navi).setVisibility(View.GONE);
				findViewById(R.id.llSplash).setVisibility(View.VISIBLE);

			} else {
				pagerWelcome = (ViewPager) findViewById(R.id.pagerWelcome);
				navi = (GalleryNavigator)findViewById(R.id.navi);

				adpWelcome = new AdpWelcome(mContext);
				pagerWelcome.setAdapter(adpWelcome);
				pagerWelcome.setOnPageChangeListener(new pageListener()); 
				
				pagerWelcome.setVisibility(View.VISIBLE);
				navi.setVisibility(View.VISIBLE);
				
				// With four ids the navigator gets three dots, one per pager page.
				navi.setSize(welcome_ids.length-1);            	
				navi.setSPACING(MyUtil.convertDipToPixels(mContext, 10)); 	
				navi.setRADIUS(MyUtil.convertDipToPixels(mContext, 6));

				findViewById(R.id.llSplash).setVisibility(View.GONE);
				
				isNotFirst = false;
			}

			// Runs after isStartNewVersion is set, because copyDB reads it to decide whether to
			// overwrite the database.
			copyDB();

			// The login flag is cleared and web cookies are wiped on each normal launch; only a
			// successful login reply (id 18) sets the flag again.
			UtilsMe.setIsLogin(mContext, false);
							
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
						
			// With no saved phone or password there is nothing to log in with, so the saved login
			// is cleared and the login screen follows after two seconds.
			if (MyUtil.isEmpty(myglobal.user.getUserPhone()) || MyUtil.isEmpty(myglobal.user.getUserPassword()) ){
				MyUtil.clearUserPassword(mContext);
				MyUtil.processFirstLogout(mContext);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						gotoLogin();						
					}
				}, 2000);
			}
			else if (MyUtil.canConnect(mContext, false)) {

				CallUtils.loginUser loginUser = RetrofitUtils.createApi(this, CallUtils.loginUser.class);
			    String pushId = MyUtil.readSecurePrefer(mContext, "wsy_getui_cid");
			    
				// The login reply comes back to handler with call id 18; loginCall is kept so
				// onDestroy can cancel it. When canConnect is false, no login request is sent.
				loginCall = loginUser.getCall(myglobal.user.getUserPhone(), myglobal.user.getUserPassword(), pushId, "41");				
				RetrofitUtils.Request(mContext, 18, loginCall, handler);
			}

		}
		else {
			// Clearing isNotFirst here stops the settings reply (id 17) from leaving this screen,
			// so the user stays on the login buttons.
			isNotFirst = false;
			gotoLogin();
		}
        //注册广播接收器    
        IntentFilter myIntentFilter = new IntentFilter();     
        // MyBroadcastReceiver closes this screen when the login-success action is broadcast
        // locally; onDestroy unregisters it.
        myIntentFilter .addAction( "com.elvorio.wsy.action.LoginSuccess" );    
        myReceiver = new MyBroadcastReceiver();     
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter); 

		boolean cpaPermission = false, phonePermission = false;
		PackageManager pkgManager = getPackageManager(); 
		if (pkgManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			cpaPermission = true;
		}
		if (pkgManager.checkPermission("android.permission.READ_PHONE_STATE", this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			phonePermission = true;
		}
					
		// Because && binds tighter than ||, this asks when storage is missing on API 23 or later,
		// or when phone state is missing on any API level.
		if (Build.VERSION.SDK_INT >= 23 && cpaPermission==false || phonePermission==false) {			
			requestPermission();
		}
		else {
			// 个推
			PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
		}

		// The push intent service is registered on every launch, whichever way push was
		// initialised.
		PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GetuiPushIntentService.class);
		
		CallUtils.getAppDataInfo getAppDataInfo = RetrofitUtils.createApi(this, CallUtils.getAppDataInfo.class);
		// Loads the remote app settings; the reply is handled under call id 17 and is requested
		// whatever the value of call_type.
		RetrofitUtils.Request(mContext, 17, getAppDataInfo.getCall("41"), handler);

		// Only the splash path starts the countdown; its first tick is one second from now.
		if (call_type == 0 && isStartNewVersion == 0) {
			// 启动每秒一次的倒计时
			Message msg = Message.obtain();
			msg.what = REFRESH_TIME;
			timer_handler.sendMessageDelayed(msg, TIMER_INTERVAL);
		}
	}
    
    /**
     * Both permissions are asked for in one request, so onRequestPermissionsResult expects two
     * results under REQUEST_PERMISSION.
     */
    private void requestPermission() {
    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);    	
    }
    
    @TargetApi(23) 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
        // Both branches initialise push, so push starts whether or not the user grants the
        // permissions.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED 
            		&& grantResults[1] == PackageManager.PERMISSION_GRANTED) { 
                //用户同意授权
            	PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            } else {
                //用户拒绝授权
            	PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}


	/**
	 * "zh" selects simplified Chinese and any other value English; the change goes to this
	 * activity's Resources configuration.
	 */
	private void setLanguage(String language){  
	  Resources resources = getResources();  
	  Configuration config = resources.getConfiguration();  
	  DisplayMetrics dm = resources.getDisplayMetrics();  
	  if (language.equals("zh")) {
		  config.locale = Locale.SIMPLIFIED_CHINESE;
	  }
	  else {
		  config.locale = Locale.ENGLISH;
	  }
	  
	  resources.updateConfiguration(config, dm);
			
	}
	
	private class pageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		/**
		 * Updates the navigator dot for the selected page; the pager has only welcome_ids.length-1
		 * pages.
		 */
		@Override
		public void onPageSelected(int position)
		{
			if (position == welcome_ids.length-1)
			{
				MyUtil.saveCurrentVersion(mContext); 
				gotoLogin();
			}
			else {
				navi.setPosition(position); 
				navi.invalidate(); 	
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows GonggaoActivity when the notice file exists on storage, otherwise MainActivity, then
     * closes this screen in both cases.
     */
    void goMainActivity() {
    	
		File fGonggao = new File(UtilsMe.getGonggaoFilePath(false));
		
		if (fGonggao.exists()) {
			Intent it = new Intent(this, GonggaoActivity.class);
			startActivity(it);
		}
		else {
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);	
		}
				
		finish();
    }
        
	/**
	 * Does nothing when call_type is 0; otherwise it swaps the pager for the splash layout and
	 * shows the agreement, register and login buttons.
	 */
	void gotoLogin() {
	    
		if (call_type != 0) {
	      		  
	  		findViewById(R.id.pagerWelcome).setVisibility(View.GONE); 
			findViewById(R.id.navi).setVisibility(View.GONE);
			findViewById(R.id.llSplash).setVisibility(View.VISIBLE);
			LinearLayout llButtonGroup = (LinearLayout)findViewById(R.id.llButtonGroup);
			llButtonGroup.setVisibility(View.VISIBLE);

			// The bottom margin is 16% of the screen width and is cut to an int: a width of 1080
			// gives 172.8, so 172 pixels.
			int bottom = (int) (myglobal.SCR_WIDTH * 0.16); 
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llButtonGroup.getLayoutParams();
			params.bottomMargin = bottom;
			llButtonGroup.setLayoutParams(params);
			
			findViewById(R.id.txAgreement).setOnClickListener(this);		
			findViewById(R.id.btnRegister).setOnClickListener(this);
			findViewById(R.id.btnLogin).setOnClickListener(this);		

		}
	}

    /**
     * Logs in from the local database: a matching stored user replaces the global user and is
     * marked logged in at once; when there is no match or the lookup throws, the login screen
     * follows after 1.5 seconds.
     */
    void gotoDBLogin() {
    	
    	try
    	{
    		UserItem userItem = DBUtil.getUserInfo(mContext,myglobal.user.getUserPhone(),myglobal.user.getUserPassword()); 
    		if (userItem != null)
    		{
    			myglobal.user = userItem;
    			MyUtil.saveUserInfo(mContext);
    			UtilsMe.setIsLogin(mContext, true);
    			gotoLogin();
    			return;
    		}    			
    	}
    	 catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				gotoLogin();						
			}
		}, 1500);
    }
    
    /**
     * Feeds the welcome pager one inflated image page per position; the last page carries the
     * start button.
     */
    public class AdpWelcome extends PagerAdapter { 
        Context ctx;
        
        public AdpWelcome(Context context) {
        	ctx = context;
        }

        @Override
        public int getCount() {
            // One page fewer than welcome_ids, so three pages, at positions 0 to 2.
            return welcome_ids.length-1;
        }

        @Override
        public void notifyDataSetChanged (){
          super.notifyDataSetChanged();
        }

        @Override 
        public boolean isViewFromObject(View view, Object object) { 
            // instantiateItem returns the page view itself, so a page matches its key only when it
            // is that same view.
            return view.equals(object);
        }

        @Override 
        public Object instantiateItem(ViewGroup container, int position) {
	        LayoutInflater lf = LayoutInflater.from(ctx);
			// Inflated without a parent and added to the container by hand below; destroyItem
			// removes it again.
			View welcomeView = lf.inflate(R.layout.lyt_welcome, null);

            ImageView ivMain = (ImageView)welcomeView.findViewById(R.id.ivMain);    
            
            ivMain.setImageResource(welcome_ids[position]); 
            
            // length-2 is the last page, at position 2, which shows the start button wired to
            // onClick.
            if (position == welcome_ids.length-2) {
                welcomeView.findViewById(R.id.secStart).setVisibility(View.VISIBLE);
                welcomeView.findViewById(R.id.tvWelcomeStart).setOnClickListener(splashActivity.this); 
            }
            else {
                welcomeView.findViewById(R.id.secStart).setVisibility(View.GONE);
            }

            container.addView(welcomeView); 

            // The waiting box on page 2 is brought forward and centred, then hidden straight away.
            if (position==2) {
				waitingBox = (RelativeLayout) welcomeView.findViewById(R.id.section_progress);
				waitingBox.bringToFront();
				waitingBox.setGravity(Gravity.CENTER);

				hideWaitingView();
			}

            return welcomeView; 
        } 

        /**
         * Removes the view that instantiateItem added for this position.
         */
        @Override 
        public void destroyItem(ViewGroup container, int position, Object view) { 
	        container.removeView((View)view);
        } 
    } 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Register opens the agreement page with the "xieyi" flag set; the agreement link opens
		// the same page without the flag.
		case R.id.btnRegister:
			Intent it = new Intent(mContext, webviewActivity.class);
			String linkPath = org.selrivo.net.NetConfiguration.server_resource + "app_agreement.html";

			DebugLog.i(linkPath);
			it.putExtra("web_load_url", linkPath);
			it.putExtra("xieyi", true);

			startActivity(it);

			break;
		case R.id.txAgreement:
			Intent it1 = new Intent(mContext, webviewActivity.class);
			String linkPath1 = org.selrivo.net.NetConfiguration.server_resource + "app_agreement.html";
			it1.putExtra("web_load_url", linkPath1);
			startActivity(it1);

			break;
		// The start button is made unclickable first so a second tap cannot start a second screen.
		case R.id.tvWelcomeStart:  
			v.setClickable(false);

			MyUtil.saveCurrentVersion(mContext); 

			firstOpen();
			
			break;
		}
	}
	
	/**
	 * Copies the bundled database from assets into the app's database path.
	 */
	public void copyDB() {

		String p = this.getFilesDir().getAbsolutePath();
		// Cuts the 5-character "files" off the files directory path and adds "databases", so
		// /data/data/pkg/files becomes /data/data/pkg//databases/.
		File dir = new File(p.substring(0,p.length()-5) + "/databases/");// the path of the db you want to locate
		DebugLog.i(p.substring(0,p.length()-5) + "/databases/");
		if (!dir.exists()){
			dir.mkdirs();
		}

		AssetManager assetManager = getResources().getAssets();
		// The copy happens when the version state is neither 0 nor 1, or when the database file
		// does not exist yet.
		File outfile = getDatabasePath(Macro.DB_NAME);

		// 版本状态既非0也非1，或数据库文件不存在时，从assets复制
		if (isStartNewVersion!=0 && isStartNewVersion!=1 || !outfile.exists()){ 

			InputStream is;
		
			try {
				is = assetManager.open(Macro.ASSETS_NAME, AssetManager.ACCESS_BUFFER);
				is.available();
		
				outfile.createNewFile();
		
				FileOutputStream fo = new FileOutputStream(outfile);
				// Copies in 100 KB chunks, 102400 bytes each, and writes only the i bytes each
				// read returned.
				int len = 100 * 1024;
				byte[] tempdata = new byte[len];
			    while(true){
			        int i = is.read(tempdata, 0, len);
			        if(i == -1){break;}
			        fo.write(tempdata, 0, i);
			        
			    }
	
				is.close();
		    	fo.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Kept as a field so onDestroy can cancel the login request.
	 */
	Call<ResponseBody> loginCall;

	/**
	 * Gets the replies from RetrofitUtils.Request: "type" holds the call id, "state" the result,
	 * where 1 means the network failed, and "content" the body.
	 */
	public Handler handler = new Handler(){

		public void handleMessage(Message msg){

			int callID = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;

			if (mContext == null) return;

			// When the network did not fail, state becomes 0 if the body parses as JSON and 2 if
			// it does not.
			if (state != 1) {
				state = 0;
				try {
					jsContentObj=new JSONObject(response);
					if (jsContentObj != null) {
						state = 0;
					}
					else {
						state = 2;
					}
				}
				catch (Exception ex) {
					state = 2;
				}
			}
			
			switch (callID) {

				// Settings reply: an empty response falls back to the copy stored by the last good
				// reply, and a non-empty one replaces that copy.
				case 17:
					try {
						String appDataInfo = "";
						if (MyUtil.isEmpty(response)) {
							appDataInfo = UtilsMe.getAppData(mContext); // 網絡異常或返回無效，則返回存儲在文件內的
						}
						else {
							appDataInfo = response;
							UtilsMe.setAppData(mContext, response); // 保存下來
						}
						JSONObject jsonParam = new JSONObject(appDataInfo);

						if (jsonParam==null) {
							if(ifLessThan5 & isNotFirst) {
								if (timer_handler != null)
									timer_handler.removeCallbacksAndMessages(null);

								Intent it = new Intent(splashActivity.this, MainActivity.class);
								startActivity(it);				
								finish();
							}
							break;
						} 
						
						// These global settings are read from "splashInfo" and "menuInfo"; a
						// missing key throws and lands in the catch below.
						MyGlobal.appDataInfo = jsonParam.getJSONObject("splashInfo");
						MyGlobal.mainLinkInfo = jsonParam.getJSONObject("menuInfo");
						
						// The splash image decides where the splash path goes next: once loaded it
						// leads to GonggaoActivity, and on failure or cancel to MainActivity. In
						// every case the countdown is stopped first.
						imageLoader.loadImage(UtilsMe.getImgUrl(MyGlobal.appDataInfo.getString("filePath")), 
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String s, View view) {
							}

							@Override
							public void onLoadingFailed(String s, View view, FailReason failReason) {
								if (timer_handler != null)
									timer_handler.removeCallbacksAndMessages(null);

								if(ifLessThan5 & isNotFirst) {
									Intent it = new Intent(splashActivity.this, MainActivity.class);
									startActivity(it);				
									finish();
								}
							}

							@Override
							public void onLoadingComplete(String s, View view, Bitmap bitmap) {
								ifSucGetData = true;

								if (timer_handler != null)
									timer_handler.removeCallbacksAndMessages(null);

								// Moves on only if the countdown has not run out and the splash
								// path is active; otherwise firstOpen later reads ifSucGetData.
								if(ifLessThan5 & isNotFirst) {
									Intent it = new Intent(splashActivity.this, GonggaoActivity.class);
									startActivity(it);
									overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
									finish();
								}
							}

							@Override
							public void onLoadingCancelled(String s, View view) {
								if (timer_handler != null)
									timer_handler.removeCallbacksAndMessages(null);

								if(ifLessThan5 & isNotFirst) {
									Intent it = new Intent(splashActivity.this, MainActivity.class);
									startActivity(it);
									finish();
								}
							}
						});
						// Set after the image load starts, so they are updated even before the
						// image callback arrives.
						MyGlobal.HAVE_REGISTER = MyGlobal.appDataInfo.getBoolean("openRegistration");	
						MyGlobal.HAVE_SMSVERIFICATE = jsonParam.getJSONObject("smsConfig").getBoolean("isOpenImgValidation");
						MyGlobal.SMS_SEND_TIME = jsonParam.getJSONObject("smsConfig");
						
					} catch (Exception e) {

						// Any error in the settings moves the splash path on to MainActivity at
						// once instead of waiting for the countdown.
						if(ifLessThan5 & isNotFirst) {
							if (timer_handler != null)
								timer_handler.removeCallbacksAndMessages(null);

							Intent it = new Intent(splashActivity.this, MainActivity.class);
							startActivity(it);				
							finish();
						}
					}				
					break;

				// Login reply: after a network failure (state 1) or an unreadable body (state 2),
				// the user saved on the device is stored again and the login screen follows.
				case 18:
				{
					if (state == 1) { // 網絡連接失敗或不可用
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);
						gotoLogin();
						break;
					}
					else if (state == 2) { // 無返回内容或非json數據
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						MyUtil.saveUserInfo(mContext);
						DBUtil.updateUser(mContext, myglobal.user, true);
						gotoLogin();
						break;
					}
					
					if (state == 0) {

						try {
							
							String result = jsContentObj.getString("result");
							// Any "result" other than "1" is a rejected login: the server's "msg"
							// is shown and the saved password is cleared.
							if (result == null || !result.equals("1")) {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

								MyUtil.clearUserPassword(mContext);
								MyUtil.processFirstLogout(mContext);

								gotoLogin();
								break;
							}

					    // On success the global user is filled from "userInfo", saved to
					    // preferences and the database, and marked logged in.
					    myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));						
							myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(splashActivity.this, myglobal.user.getUserIdx()); 
		
							MyUtil.saveUserInfo(mContext);
							DBUtil.updateUser(mContext, myglobal.user, true);
							UtilsMe.setIsLogin(mContext, true);
								
							gotoLogin();

						} catch (JSONException e) {
							// A reply missing "result", "msg" or "userInfo" ends up here and is
							// treated like a rejected login.
							e.printStackTrace();
							MyUtil.clearUserPassword(mContext);
							MyUtil.processFirstLogout(mContext);
							gotoLogin();
						}
						break;
					}
				}
			}
		}
	};

	/**
	 * Countdown for the splash path: one message every TIMER_INTERVAL, reposted while time is
	 * left.
	 */
	private Handler timer_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_TIME:
					if(mContext != null)
					{
						remainTime--;
						// Starting from 5, the ticks at 1 to 4 seconds leave 4, 3, 2 and 1, and
						// the tick at 5 seconds reaches 0.
						if (remainTime>0) //大於0 代表沒有超時
						{
							Message message = Message.obtain();
							message.what = REFRESH_TIME;

							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
						} else //否則代表超時了
						{
							// Once time runs out, the image and settings callbacks can no longer
							// navigate, because they all check this flag.
							ifLessThan5 = false;

							Intent it = new Intent(splashActivity.this, MainActivity.class);
							startActivity(it);				
							finish();
						}
					}
					break;
			}
		}
	};
	
	/**
	 * Used by the welcome start button: the notice screen if the splash image loaded, otherwise
	 * the main screen.
	 */
	private void firstOpen(){
		if(ifSucGetData){
			Intent it = new Intent(splashActivity.this, GonggaoActivity.class);
			startActivity(it);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			finish();
		}
		else{
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);		
			finish();
		}
	}

	/**
	 * Schedules a broadcast to AlarmReceiver every 10 seconds, first firing 10 seconds from now on
	 * elapsed-realtime time and waking the device.
	 */
	void startDaemonAlarmService()
	{
		Intent whatsUpIntent = new Intent(mContext, AlarmReceiver.class);
		
		whatsUpIntent.setAction("com.elvorio.wsy.alarm.action");
		// Request code 0 and no flags, so calling this again matches the same PendingIntent, and
		// the new schedule replaces the old one.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, whatsUpIntent, 0);

		//10秒后通过PendingIntent推送消息
		long firstime = SystemClock.elapsedRealtime() + 10000;
		AlarmManager am = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
		int PERIOD=10000;      //10秒
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime , PERIOD, sender);
	}
	
	/**
	 * Stops the countdown so no tick can start MainActivity after this screen is gone, and cancels
	 * a login request that is still waiting.
	 */
	@Override
	protected void onDestroy() {
		//注销广播    
		if ( myReceiver != null ) {
			if ( myReceiver != null ) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
			}
		}
		if (timer_handler != null)
			timer_handler.removeCallbacksAndMessages(null);

		super.onDestroy(); 

		if (loginCall != null) loginCall.cancel();

	}
	/**
	 * Result 1 from request code 1 also closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				switch (resultCode) {
					case 1:
						finish();
					break;
				}
				break;
		}
	}

 /**
  * Any receipt of the login-success action finishes this screen.
  */
 public class MyBroadcastReceiver extends BroadcastReceiver {    
        
        @Override
        public void onReceive ( Context context, Intent intent) {
            if ( intent != null && intent.getAction() != null && intent.getAction().equals( "com.elvorio.wsy.action.LoginSuccess")) {
				finish();
            }
        }

    }
}
