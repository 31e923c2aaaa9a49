/*
 * Plays the video named by the "url" intent extra full screen, under a title bar taken from the
 * "title" extra, and keeps the screen on with both a window flag and a wake lock that is released
 * in onDestroy. onCreate sets up the window and views. If the "vidMode3G" preference is set and
 * mobile data is in use, it asks first: one button finishes the activity and the other configures
 * and starts playback at once. Otherwise setVideoUrl configures the view, and onStart starts
 * playback. The playing flag ties the callbacks together: onPause saves the position only while
 * playing, onResume seeks back to it, and completion finishes the activity once.
 */
package com.elvorio.wsy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyUtil;
import org.selrivo.StretchVideoView;

public class shipinActivity extends MyBaseActivity implements View.OnClickListener {
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call has to stay first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shipin);
		// 设置全屏
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		// 设置不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager pm = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
		// The lock is acquired unconditionally here and released only in onDestroy, so it spans
		// the whole life of the activity.
		mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, this.getString(R.string.label_weisanyun));
		mWakeLock.acquire();

		headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
		videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Intent intent = this.getIntent();

		title = intent.getStringExtra("title");
		if (title == null) {
			title = this.getString(R.string.label_shipin);
		}
		// There is no fallback for url, unlike title; it is parsed as given.
		url = intent.getStringExtra("url");

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		tvTitle.setSelected(true);

		uri = Uri.parse(url);
		video = (StretchVideoView) findViewById(R.id.videoView);

		boolean isChoosed = MyUtil.getBooleanPreferences(mContext, "vidMode3G");
		boolean isMobile = Utils.isUsingMobileData(mContext);

		// On this path setVideoUrl is deferred to the dialog button, so videoReady stays false and
		// the onStart that follows onCreate does not start playback behind the dialog.
		if (isChoosed && isMobile) { // 使用流量播放时提示
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
			alert_confirm.setTitle(getString(R.string.label_tongzhi));
			alert_confirm.setMessage(getString(R.string.msg_3g4g_wifi)).setCancelable(false)
					.setPositiveButton(getString(R.string.label_queding), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(getString(R.string.label_buguan), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts playback directly because onStart has already run and will not run
					// again until the activity is restarted.
					setVideoUrl();
					video.setVideoURI(uri);
					video.start();
					playing = true;
				}
			});
			AlertDialog alert = alert_confirm.create();
			alert.show();
		} else {
			// Sets videoReady, so the onStart that follows onCreate loads the URI and starts
			// playback.
			setVideoUrl();
		}
	}

	/**
	 * Configures the player but does not set the URI; setting it is left to onStart or the dialog
	 * button.
	 */
	private void setVideoUrl() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		video.setMediaController(new MediaController(this));
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true reports the error as handled, so the listener gives no feedback
				// of its own.
				return true;
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The flag makes completion finish the activity only once, and only after playback
				// was actually started.
				if (playing) {
					playing = false;
					finish();
				}
			}
		});
		video.requestFocus();
		videoReady = true;
	}

	LinearLayout headerLayout;
	RelativeLayout videoLayout;
	Uri uri = null;
	boolean bFlag = false;
	boolean playing = false;
	String title, url;
	StretchVideoView video;

	/**
	 * A value of -1 means there is no saved position, so onResume does not seek.
	 */
	private int mPositionWhenPaused = -1;
	boolean videoReady = false;
	PowerManager.WakeLock mWakeLock;

	@Override
	public void onStart() {
		// After a stop and restart, the URI is reloaded from the beginning; onResume then seeks
		// back. For example, paused at 42000 ms, onStart restarts at 0 and onResume seeks to
		// 42000.
		if (videoReady) {
			video.setVideoURI(uri);
			video.start();
			playing = true;
		}

		super.onStart();
	}

	@Override
	public void onPause() {
		if (playing) {
			mPositionWhenPaused = video.getCurrentPosition();
			video.pause();
		} else {
			// If playback never started, for example while the data-use dialog is open, the resume
			// step stays a no-op.
			mPositionWhenPaused = -1;
		}

		super.onPause();
	}

	@Override
	public void onResume() {

		// Start video at last watched position
		if (mPositionWhenPaused >= 0) {
			video.seekTo(mPositionWhenPaused);
			video.start();
			// Cleared so that a later resume without a new pause does not seek again.
			mPositionWhenPaused = -1;
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The isHeld check keeps release from being called on a lock that is not held.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	// 实现OnClickListener接口重写的方法，用来接收点击事件触发后的调用操作，参数就是传进来的按钮实例
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// A back key press finishes the activity and returns false; other keys and actions go to
		// the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the header so the video gets the whole screen; orientations other than
		// landscape and portrait leave it unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// "Landscape Mode";
			headerLayout.setVisibility(View.GONE);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// "Portrait Mode";
			headerLayout.setVisibility(View.VISIBLE);
		}
	}

}
