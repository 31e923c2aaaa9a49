/*
 * Base class for tab hosts that does the same setup as the plain base activity. onCreate logs the
 * class name, fetches the application-wide MyGlobal, reloads the user info when the user or its
 * phone is missing, opens one shared DBAdapter, and registers a local logout receiver and a
 * message-count receiver. onResume repeats the user and database checks, and it and onPause report
 * to Baidu mobile statistics. onDestroy unregisters both receivers. Subclasses get a boolean flag
 * guarded by its own lock for use across threads.
 */
package com.elvorio.wsy;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.mobstat.StatService;

import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseTabActivity extends TabActivity{
	
	protected MyGlobal myglobal;
	protected Context mContext;
	public ProgressDialog prog = null;
	
	private boolean thread_flag = false;
	/**
	 * A private lock object makes reads and writes of thread_flag from different threads atomic
	 * and visible to each other.
	 */
	private final Object lock_thread_flag = new Object();
	protected void setThread_flag(boolean value){
		synchronized (lock_thread_flag){
			thread_flag = value;
		}
	}
	protected boolean getThread_flag(){
		synchronized(lock_thread_flag){
			return thread_flag;
		}
	}

	
	MyLogoutBroadcastReceiver mLogoutBroadcastReceiver;
    MyMsgBroadcastReceiver mMsgBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.i("activity:" + getLocalClassName());
		
		// The cast needs the application class to be MyGlobal, or it throws ClassCastException.
		myglobal = (MyGlobal)getApplicationContext();
		// Set before setBroadcast so that the receivers' mContext check passes.
		mContext = this;
		
		// 如果用户信息和数据库未载入, 则载入用户信息和数据库
		if ((myglobal.user == null) || (myglobal.user.getUserPhone() == null) || (String.valueOf(myglobal.user.getUserPhone()).length() < 1)) {
			// String.valueOf adds nothing here because null was already excluded, and an empty
			// phone still triggers the reload.
			MyUtil.loadUserInfo(mContext);
			myglobal.isCrashedDating = true;
		}
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
		// 设置广播
		setBroadcast();
		
	}

    @Override
	protected void onResume() {
		// If myglobal is unset when onResume runs, it is fetched again from the application.
		if (myglobal == null){
			myglobal = (MyGlobal)getApplicationContext();
		}
		// 如果用户信息和数据库未载入, 则载入用户信息和数据库
		if ((myglobal.user == null) || (myglobal.user.getUserPhone() == null) || (String.valueOf(myglobal.user.getUserPhone()).length() < 1)) {
			MyUtil.loadUserInfo(mContext);
			myglobal.isCrashedDating = true;
		}
		if (myglobal.dbAdp == null) {
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
		// super.onResume runs only after the shared data is ready, and the statistics call comes
		// after it.
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume, so the statistics see both the start and the end of
		// each visible period.
		StatService.onPause(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销监听器
		if(mLogoutBroadcastReceiver != null)
	      LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLogoutBroadcastReceiver);
	    // Each receiver is unregistered the same way it was registered: locally or on the Context.
	    if(mMsgBroadcastReceiver != null)
	      unregisterReceiver(mMsgBroadcastReceiver);
	}
	
	//设置广播
    private void setBroadcast(){
        //广播作为本地使用  
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        
        mLogoutBroadcastReceiver = new MyLogoutBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Unlike the plain base activity, this filter only subscribes to the logout action, so a
        // finish broadcast doesn't close tab hosts.
        filter.addAction("com.elvorio.wsy.action.account.logout");
        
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
            // Returns early on a missing intent, action or context; any exception from finish is
            // swallowed.
            if(intent == null || intent.getAction() == null || mContext == null) return;
            try {
                if (intent.getAction().equals("com.elvorio.wsy.action.account.logout")) {
                    finish();
                }
            }catch (Exception e){
            }
        }
	}

}
