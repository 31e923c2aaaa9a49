/*
 * Base class for the app's activities that makes sure the shared user data and database are ready,
 * and lets broadcasts close the screen. On create and on every resume it reloads the user info
 * when the global user or its phone is missing, and it opens one shared DBAdapter if none exists
 * yet. onCreate also registers two receivers, which onDestroy unregisters. A local logout or
 * finish broadcast ends the activity. Helpers set an untitled portrait window and save and read
 * strings in one private preferences store.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseActivity extends UIBaseActivity{
	
	/**
	 * Registered through LocalBroadcastManager, so it only hears broadcasts sent inside the app
	 * with that manager, and onDestroy unregisters it the same way.
	 */
	MyLogoutBroadcastReceiver mLogoutBroadcastReceiver;
    /**
     * Registered on the Context directly, unlike the logout receiver, so onDestroy uses the plain
     * unregisterReceiver for it.
     */
    MyMsgBroadcastReceiver mMsgBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// 如果用户信息和数据库未载入, 则载入用户信息和数据库
		if ((myglobal.user == null) || (myglobal.user.getUserPhone() == null) || (myglobal.user.getUserPhone().length() < 1)) {
			// Runs when the global user is absent or has a null or empty phone, and the flag below
			// records that the user info had to be reloaded.
			MyUtil.loadUserInfo(mContext);
			myglobal.isCrashedDating = true;
		}
		// Only an activity that finds no adapter creates and opens one; later activities reuse the
		// shared instance.
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
		// 设置广播
		setBroadcast();
	}

	protected void initMyWindow(){
		// Must be called before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 横屏时为 SCREEN_ORIENTATION_LANDSCAPE 竖屏时为 SCREEN_ORIENTATION_PORTRAIT
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		
		// Repeats the onCreate checks on every return to the foreground, so the shared user and
		// adapter are restored whenever they are missing.
		super.onResume();
		// 如果用户信息和数据库未载入, 则载入用户信息和数据库
		if ((myglobal.user == null) || (myglobal.user.getUserPhone() == null) || (myglobal.user.getUserPhone().length() < 1)) {
			MyUtil.loadUserInfo(mContext);
			myglobal.isCrashedDating = true;
		}
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
	}
	
	protected void savePrefer(String key, String value){
		// Does nothing for a null or blank key or a null value; an empty value is still stored.
		if (key != null && !key.trim().equals("") && value != null){
			SharedPreferences mySharedPreferences = getSharedPreferences("wsyPreferences", Activity.MODE_PRIVATE);
			if (mySharedPreferences != null) {
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putString(key, value);
				// commit writes synchronously, and its success result is ignored.
				editor.commit();
			}
		}
	}
	
	protected String readPrefer(String key){
		// Returns an empty string for a key never saved, so callers can't tell a missing key from
		// a stored empty value.
		String ret = "";
		SharedPreferences mySharedPreferences = getSharedPreferences("wsyPreferences", Activity.MODE_PRIVATE);
		if (mySharedPreferences != null){
			ret = mySharedPreferences.getString(key, "");
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		//注销监听器
		if(mLogoutBroadcastReceiver != null)
	      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLogoutBroadcastReceiver);
	    // Each receiver has to be unregistered through the same mechanism that registered it.
	    if(mMsgBroadcastReceiver != null)
	      unregisterReceiver(mMsgBroadcastReceiver);
	}
	
	//设置广播
    private void setBroadcast(){
        //广播作为本地使用  
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        
        mLogoutBroadcastReceiver = new MyLogoutBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvorio.wsy.action.account.logout");
        filter.addAction("com.elvorio.wsy.action.FinishActivity");
        
        mLocalBroadcastManager.registerReceiver(mLogoutBroadcastReceiver, filter);
        
        mMsgBroadcastReceiver = new MyMsgBroadcastReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.elvorio.wsy.action.RedrawMessageCount");
        
        registerReceiver(mMsgBroadcastReceiver, filter2);
    }
    
    private void redrawMessageCount(){}
    
	public class MyMsgBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null || mContext == null) return;
            if (intent.getAction().equals("com.elvorio.wsy.action.RedrawMessageCount")) {
                    redrawMessageCount();
            }
        }
	}

	public class MyLogoutBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early on a missing intent, action or context; any exception thrown by finish
            // is swallowed.
            if(intent == null || intent.getAction() == null || mContext == null) return;
            try {
                // The logout action and the finish action both end this activity in the same way.
                if (intent.getAction().equals("com.elvorio.wsy.action.account.logout")) {
                    finish();
                }else if(intent.getAction().equals("com.elvorio.wsy.action.FinishActivity")) {
                    finish();
                }
            }catch (Exception e){
            }
        }
	}
	
}
