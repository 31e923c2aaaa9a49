/*
 * Base activity that caches the context and the application-wide MyGlobal, sets up cache path and
 * screen units while SCR_WIDTH is still 0, and reloads saved user info whenever the in-memory user
 * has no phone number. onResume repeats these checks and reports to StatService, paired with
 * onPause. It also provides a lock-guarded flag and string helpers over the private wsyPreferences
 * file.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.zhy.autolayout.AutoLayoutActivity;

import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public abstract class MyActivity extends AutoLayoutActivity {

	protected Context mContext;

	protected MyGlobal myglobal;

	/**
	 * Read and written only through the two synchronized accessors below, so threads see a
	 * consistent value.
	 */
	private boolean thread_flag = false;
	private final Object lock_thread_flag = new Object();

	protected void setThread_flag(boolean value) {
		synchronized (lock_thread_flag) {
			thread_flag = value;
		}
	}

	protected boolean getThread_flag() {
		synchronized (lock_thread_flag) {
			return thread_flag;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.i("activity:" + getLocalClassName());
		myglobal = (MyGlobal) getApplicationContext();
		mContext = this;
		// A width of 0 means units are not set up yet; once it is set, later activities skip this
		// step.
		if (myglobal.SCR_WIDTH == 0) {
			MyUtil.setCachePath(mContext);
			MyUtil.setupUnits(mContext);
		}
		if (myglobal.user == null || myglobal.user.getUserPhone() == null
				|| myglobal.user.getUserPhone().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myglobal == null) {
			myglobal = (MyGlobal) getApplicationContext();
		}
		if (myglobal.SCR_WIDTH == 0) {
			MyUtil.setCachePath(mContext);
			MyUtil.setupUnits(mContext);
		}
		if (myglobal.user == null || myglobal.user.getUserPhone() == null
				|| myglobal.user.getUserPhone().length() < 1) {
			MyUtil.loadUserInfo(mContext);
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Skips null or blank keys and null values; commit writes synchronously.
	 */
	protected void savePrefer(String key, String value) {
		if (key == null || key.trim().equals("") || value == null) {
			return;
		}
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"wsyPreferences", Context.MODE_PRIVATE);
		if (mySharedPreferences != null) {
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	protected String readPrefer(String key) {
		String ret = "";
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"wsyPreferences", Context.MODE_PRIVATE);
		if (mySharedPreferences != null) {
			// A missing key reads as an empty string.
			ret = mySharedPreferences.getString(key, "");
		}
		return ret;
	}

}
