/*
 * Settings screen that shows the user's photo, phone number and image-cache size, opens other
 * screens from its rows, clears the image loader's caches behind a timed spinner, and can check
 * for and install app updates. versionCheck sets up the self-update manager through initUpDate.
 * That manager's listener compares the offered version with the installed one and offers a dialog
 * that starts the download, shown in mProgressDialog. A second path, upgradeNewVersion, downloads
 * an archive itself with DownloadFile and opens the installer only when the archive's package name
 * and signatures match the installed app. initData runs on every onResume, so the shown values
 * refresh after returning from another screen.
 */
package com.elvorio.wsy.wode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.AboutUsActivity;
import com.elvorio.wsy.ChangeLoginPassActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.accountActivity;
import com.elvorio.wsy.ChangephoneConfirmActivity;
import com.elvorio.wsy.sendFeedbackActivity;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;
import com.tencent.tmselfupdatesdk.YYBDownloadListener;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.selrivo.MyUtil;

public class WodeSettingActivity extends MyBaseActivity2 {
	ImageView ivPhoto;
	TextView tvMobile, tvCacheSize;
	
	/**
	 * Spinner animation with a linear interpolator, played on loadingImageView while the cache
	 * clear runs.
	 */
	private Animation cycleAnimation;
	private LinearLayout pictureSizeLinearLayout;
	private ImageView loadingImageView;
		
	/**
	 * Assigned in initUpDate and released in onDestroy.
	 */
	private TMSelfUpdateManager selfUpdateManager;
	/**
	 * Built in the update dialog's confirm handler or in upgradeNewVersion; the download callbacks
	 * show, update and hide it, so it must exist before any progress arrives.
	 */
	ProgressDialog mProgressDialog;	
	/**
	 * Created once and then reused, so later update notices show the same dialog instead of
	 * building new ones.
	 */
	private AlertDialog updateAlertDialog;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the reply to the storage
	 * permission request.
	 */
	private final int REQ_PERMISSION=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_setting);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {      
		super.onDestroy(); 
		// Null when no update check ever ran, since only initUpDate assigns it.
		if(selfUpdateManager!=null){
			selfUpdateManager.destroy();
		}
	}

	/**
	 * Gets the update manager singleton and registers a listener for update info and download
	 * progress plus an empty store-download listener; an exception from init is only printed, and
	 * selfUpdateManager stays assigned.
	 */
	private void initUpDate(){	        
        selfUpdateManager = TMSelfUpdateManager.getInstance();        
        try{
            String channelid="";           
            ITMSelfUpdateListener selfupdateListener = new ITMSelfUpdateListener() {
				@Override
				public void onDownloadAppStateChanged(int state, int errorCode, String errorMsg) {
					if (state == 100){
						mProgressDialog.hide();
					}
				}
				@Override
				public void onDownloadAppProgressChanged(long receivedDataLen, long totalDataLen) {					
					mProgressDialog.show();
					// Percent for the bar, multiplying before dividing so long arithmetic keeps
					// precision: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
					// 25.
					mProgressDialog.setProgress((int)(receivedDataLen*100/totalDataLen));
					// Hides the dialog once every byte has arrived, as well as on the state
					// callback.
					if (receivedDataLen == totalDataLen) {
						mProgressDialog.hide();
					}
				}
				
				@Override
				public void onUpdateInfoReceived(TMSelfUpdateUpdateInfo updateInfo) {
					PackageInfo packInfo;
					packInfo=null;
					try {
						// Reads the installed versionCode for the comparison below; a failed
						// lookup leaves packInfo null.
						packInfo=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);				
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}				
					// A null packInfo counts as outdated, so the dialog appears; otherwise only a
					// strictly higher versioncode triggers it, e.g. 12 against 11, while 11
					// against 11 gives the up-to-date toast.
					if (packInfo == null || updateInfo.versioncode > packInfo.versionCode) {						
						String connent = updateInfo.getNewFeature();
						if(Utils.isEmpty(connent)) connent="无";
						// Message is the latest-version label, the version name, a newline, then
						// the feature notes or a fixed placeholder when they are empty.
						String str=getString(R.string.label_zuixinbanben_maohao)+updateInfo.versionname+"\n"+connent;
						if(updateAlertDialog == null){
							updateAlertDialog=showQuestionView(getString(R.string.label_faxian_xinbanben),
									str, 
									getString(R.string.label_mashang_gengxin), getString(R.string.label_shaohou_zaisuo), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The progress dialog is built here, before
											// startSelfUpdate, because the download callbacks call
											// show and setProgress on it.
											mProgressDialog = new ProgressDialog(WodeSettingActivity.this);
											mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong));
											mProgressDialog.setIndeterminate(false);
											mProgressDialog.setCanceledOnTouchOutside(false);
											mProgressDialog.setCancelable(false);
											mProgressDialog.setMax(100);
											mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											selfUpdateManager.startSelfUpdate(false);
										}
										}, 			
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {	
										// Declining the update closes the whole settings screen,
										// not just the dialog.
										finish();									
									}
								});
						}
						updateAlertDialog.show();
					} else {
						Toast.makeText(mContext, getString(R.string.msg_dangqian_yijingshi_zuixinbanben), Toast.LENGTH_SHORT).show();	
					}
				}
        		
        	};
            YYBDownloadListener yybDownloadListener = new YYBDownloadListener() {
				@Override
				public void onDownloadYYBStateChanged(String packageName, int state, int errorCode,
						String errorMsg) {
				}
				
				@Override
				public void onDownloadYYBProgressChanged(String packageName, long receiveDataLen, long totalDataLen) {
				}
				
				@Override
				public void onCheckDownloadYYBState(String packageName, int appState, long receiveDataLen, long totalDataLen) {
				}
			};
            Bundle bundle = null;
            // The application context and both listeners go to init with an empty channel id and
            // no extra bundle.
            selfUpdateManager.init(getApplicationContext(), channelid, selfupdateListener, yybDownloadListener, bundle);
        }catch(Exception e){
        	e.printStackTrace();
        }

	}
	
	/**
	 * Loads the spinner animation, keeps the views used later, and makes this activity the click
	 * handler for the back button and each settings row.
	 */
	void initView() {
      	cycleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_cycle);
      	LinearInterpolator linearInterpolator = new LinearInterpolator();
      	cycleAnimation.setInterpolator(linearInterpolator);
      	
      	pictureSizeLinearLayout = (LinearLayout)findViewById(R.id.picture_size_ll);
      	loadingImageView = (ImageView)findViewById(R.id.clear_picture_loading_iv);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_shezhi);
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
		tvMobile = (TextView)findViewById(R.id.tvMobile);
		tvCacheSize = (TextView)findViewById(R.id.tvCacheSize);
		findViewById(R.id.llAdminAccount).setOnClickListener(this);
		findViewById(R.id.llMobile).setOnClickListener(this);
		findViewById(R.id.llChangePwd).setOnClickListener(this);
		findViewById(R.id.llCache).setOnClickListener(this);
		findViewById(R.id.llAlarm).setOnClickListener(this);
		findViewById(R.id.llVersion).setOnClickListener(this);
		findViewById(R.id.llGuide).setOnClickListener(this);		
	}
	
    /**
     * Builds but does not show a non-cancelable two-button dialog; the caller must call show. Null
     * listeners are replaced by no-op ones, so those buttons only dismiss.
     */
    public AlertDialog showQuestionView(String title, String content, String okString,
			String cancelString, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener cancelListener) {
		Activity activity = this;
		// Climbs to the outermost parent activity so the dialog attaches to the top-level window
		// when this activity is embedded in another.
		while (true) {
			if (activity.getParent() != null) {
				activity = activity.getParent();
			} else {
				break;
			}
		}
		
		if (okOnClickListener == null) {
			okOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			};
		}
		
		if (cancelListener == null) {
			cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
	
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(content)
				.setCancelable(false)
				.setNegativeButton(cancelString,
						cancelListener)			
				.setPositiveButton(okString, okOnClickListener).create();
		return dialog;
	}
	

	/**
	 * Fills the photo, phone and cache size from the global user; when security equals 1 the phone
	 * passes through MyUtil.getEncriptPhone before display.
	 */
	void initData(){
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivPhoto, optionsPortrait, 0);	
		tvMobile.setText(myglobal.user.getSecurity()==1? MyUtil.getEncriptPhone(myglobal.user.getUserPhone()):myglobal.user.getUserPhone());
		// Converts bytes to megabytes before formatting with MyUtil.getString and 2: for example
		// 5,242,880 / 1024 / 1024 = 5.0.
		tvCacheSize.setText(MyUtil.getString(calcCacheCapacity(null)/1024.0/1024, 2));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	/**
	 * Recursively sums file sizes, starting at the image loader's cache directory when passed
	 * null. If listFiles returns null, the exception is swallowed and that directory adds 0; a
	 * failure partway keeps the sizes summed so far.
	 */
	private long calcCacheCapacity(File fileOrDirectory){
		long cacheSize = 0;
		if(fileOrDirectory == null)
			fileOrDirectory = StorageUtils.getCacheDirectory(mContext);
		
		File[] file = fileOrDirectory.listFiles();				
		try {
			for(int i = 0; i < file.length; i++){
				if(file[i].isDirectory()){
					cacheSize += calcCacheCapacity(file[i]);
				}else{
					cacheSize += file[i].length();
				}
			}
		} catch (Exception e) {
		}
		return cacheSize;
	}
    
	/**
	 * 获取权限
	 */
	private boolean requestPermission(){
		// Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it requests
		// it and returns false, and the answer arrives later in onRequestPermissionsResult.
		boolean isGranted=false;
		try{
			int permissionGPS = ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionGPS != PackageManager.PERMISSION_GRANTED) { // 判断是否已拥有了权限
				// 发送获取的权限请求
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION);
			}else{
				isGranted=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isGranted;
		
	}
	
	/**
	 * 动态获取权限结果处理
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request is handled; after a grant, requestPermission runs again to
		// confirm before the update check starts.
		if(requestCode==REQ_PERMISSION){
			// an interrupted request delivers empty results
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { 
				return;
			}
			if(requestPermission()){
				versionCheck();
			}
		}
	}
	
	/**
	 * 检查版本
	 */
	private void versionCheck(){
		// initUpDate must come first because it creates selfUpdateManager; checkSelfUpdate then
		// reports through onUpdateInfoReceived.
		initUpDate();	
		selfUpdateManager.checkSelfUpdate();
	}
	
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llAdminAccount:
			it = new Intent(WodeSettingActivity.this, accountActivity.class);
			startActivity(it);
			break;
		case R.id.llAlarm:
			it = new Intent(WodeSettingActivity.this, WodeAlarmSettingActivity.class);
			startActivity(it);
			break;
		case R.id.llCache:
			// The loader's memory and disk caches are both cleared before the spinner replaces the
			// size row.
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();			
            pictureSizeLinearLayout.setVisibility(View.GONE);
            loadingImageView.setVisibility(View.VISIBLE);
            loadingImageView.startAnimation(cycleAnimation);
            
            // The result appears after a fixed one-second delay on the main thread, and the size
            // text is set to 0 rather than recalculated.
            new Handler().postDelayed(new Runnable() {	
				@Override
				public void run() {
		            tvCacheSize.setText("0");
					Toast.makeText(WodeSettingActivity.this, getString(R.string.msg_qingchu_tupian_chuncun_chenggong), Toast.LENGTH_SHORT).show();
					loadingImageView.clearAnimation();
		            loadingImageView.setVisibility(View.GONE);
		            pictureSizeLinearLayout.setVisibility(View.VISIBLE);
				}}, 1000);
			break;
		case R.id.llChangePwd:
			it = new Intent(mContext, ChangeLoginPassActivity.class);
			startActivity(it);
			break;
		case R.id.llMobile:
			it = new Intent(WodeSettingActivity.this, ChangephoneConfirmActivity.class);
			startActivity(it);
			break;
		case R.id.llVersion:
			it = new Intent(mContext, sendFeedbackActivity.class);
			startActivity(it);
			break;
		case R.id.llGuide:
			it = new Intent(mContext, AboutUsActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}     
	
	/**
	 * Archive name set by upgradeNewVersion and read by DownloadFile for both the save path and
	 * the install intent.
	 */
	String fileName;
	void upgradeNewVersion(String newVersionUrl) {
		// Keeps the text after the last slash: a URL ending in /app-2.apk gives app-2.apk, and
		// with no slash lastIndexOf gives -1, so the whole URL is kept.
		fileName=newVersionUrl.substring(newVersionUrl.lastIndexOf('/')+1,newVersionUrl.length());
		mProgressDialog = new ProgressDialog(WodeSettingActivity.this);
		mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog must exist before execute, because onPreExecute shows it.
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.execute(newVersionUrl);
	}
	
	/**
	 * Returns true only when the archive parses, names this app's package, and its signature array
	 * equals the installed one element by element; any missing data or failed lookup gives false.
	 */
	private boolean hasSameSignature(String archivePath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Saves the URL's content to myglobal.cache_path plus fileName on a background thread and
	 * returns that path, or null after deleting the file on error or truncation. The worker writes
	 * g_total and g_length, and onProgressUpdate reads them for the size text.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		long g_total = 0;
		/**
		 * Content length reported by the server, or -1 when unknown.
		 */
		int g_length = 0;

		@Override
		protected String doInBackground(String... sUrl) {
			String path = myglobal.cache_path + fileName;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
				g_length = fileLength;

				// An unknown length uses 5 MB only as the progress divisor while g_length keeps
				// -1: 2,621,440 bytes read then reports 50.
				if (fileLength == -1) {
					fileLength = 5 * 1024 * 1024;
				}
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(path);
				byte data[] = new byte[1024];
				long total = 0;
				int count, i = 0;
				
				while ((count = input.read(data)) != -1) {
					total += count;
					g_total = total;
					i++;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				output = null;
				input.close();
				input = null;
				// A known length that differs from the bytes read means a truncated file, which is
				// deleted so no partial archive reaches the installer.
				if (g_length != -1 && total != g_length) {
					new File(path).delete();
					return null;
				}
				return path;
			} catch (Exception e) {
				// Each stream is closed in its own try, so a failing close doesn't skip the other,
				// and then the partial file is removed.
				try {
					if (output != null) output.close();
				} catch (Exception ignored) {
				}
				try {
					if (input != null) input.close();
				} catch (Exception ignored) {
				}
				new File(path).delete();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
			// An unknown length shows only the received kilobytes, e.g. 300KB; a known one shows
			// received over total, e.g. 300KB/1200KB.
			if (g_length == -1) {
				mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong) + "(" + Integer.toString((int) (g_total / 1024)) + "KB)");
			} else {
				mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong) + "(" + Integer.toString((int) (g_total / 1024)) + "KB/"
						+ Integer.toString(g_length / 1024) + "KB)");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.hide();
			// The installer opens only for an archive whose package and signatures match this app;
			// a downloaded file that fails the check is deleted.
			if (result != null && hasSameSignature(result)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(myglobal.cache_path,
						fileName)), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (result != null) {
				new File(result).delete();
			}
			// Runs after every result, whether or not the installer was started.
			setThread_flag(false);
		}
	}
	
    /**
     * Reads type, state and content from the message bundle; when state is not 1 it parses content
     * as JSON and discards both the result and any parse error.
     */
    public Handler handler = new Handler() {
     	@Override
     	public void handleMessage(Message msg) {    
     		int type = msg.getData().getInt("type");
     		int state=msg.getData().getInt("state");
     		String content = msg.getData().getString("content");
     		if (mContext == null)
     			return;
     		if (state != 1) {
     			try{
     				JSON.parseObject(content);
     			}catch(Exception e){
     			}
     		}
     	}
     };		
}
