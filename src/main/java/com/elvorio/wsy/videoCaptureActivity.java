/*
 * Records video from Camera.open's camera into the path given by the "save_path" intent extra,
 * then lets the user play it back, move it to a time-stamped file, or return its path as the
 * activity result. onCreate checks the camera permission, opens the camera into a CameraPreview,
 * and starts a one-second handler tick. While recording, the tick advances the on-screen time and
 * stops the recording at the time limit. The record button alternates between two actions. When
 * idle, it prepares a MediaRecorder after a 300 ms delay and starts it. When recording, it stops,
 * switches to the playback view, and closes the camera, so the next recording reopens it.
 * isRecording and isRecorded decide which buttons act, and the base class's thread flag blocks
 * actions while a save is running.
 */
package com.elvorio.wsy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.video.CameraPreview;
import org.selrivo.video.CustomVideoView;

/**
 * Android 视频拍摄
 */
public class videoCaptureActivity extends MyBaseActivity implements Camera.ErrorCallback, SurfaceHolder.Callback, View.OnClickListener {
	private static final String TAG = "videoCaptureActivity";

	public static final long MAX_VIDEO_SIZE = 25000000;
	/**
	 * Five minutes in milliseconds; the tick compares it in seconds, as 300, against mTime.
	 */
	public static final int MAX_VIDEO_TIME = 5 * 60 * 1000;
	public static final long TIMER_INTERVAL = 1000;
	/**
	 * Used only as a Message.what code, not as a duration.
	 */
	private static final int REFRESH_TIME = 1000;

	/**
	 * Keeps the tick rescheduling itself; cleared in onDestroy so the loop ends.
	 */
	private boolean isOn = false;

	// @formatter:off

	// Native MediaRecorder API
	private Camera mCamera;
	private CameraPreview mPreview;
	private MediaRecorder mMediaRecorder;
	private List<Camera.Size> sizes;

	private Button captureButton;

	ImageView recIcon;
	TextView recTime, recCapacity;
	ImageView changeCamera;
	Button btnSend, btnSave;
	ImageView btnPlay;
	CustomVideoView video;
	FrameLayout preview;
	RelativeLayout loFooter;

	/**
	 * Elapsed whole seconds; showRecordTime displays the value and then increments it.
	 */
	int mTime = 0;
	Handler handler = new Handler();
	private boolean isRecording = false;
	private boolean isRecorded = false;
	private String save_path = ""; // 视频保存路径

	/**
	 * Because startRecord resets mTime to 0, the tick that shows 0:00 leaves mTime at 1, and the
	 * tick that shows 5:00 leaves it at 301. That passes the limit, so recording stops about five
	 * minutes in.
	 */
	private Handler timer_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case REFRESH_TIME:// 刷新时间
					if (isOn) {
						if (isRecording) {
							showRecordTime();

							if (mTime > MAX_VIDEO_TIME / 1000) {
								stopRecord();

								changeViewState(false);

								if (mCamera != null) {
									closeCamera();
								}
							}
						}

						// Rescheduled on every tick, recording or not, for as long as isOn holds.
						Message message = Message.obtain();
						message.what = REFRESH_TIME;

						timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
					}

					break;

				default:
					break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_video_capture);

		boolean permission = false;
		// If the check itself throws, the exception is only logged and setup continues.
		try {
			PackageManager packageManager = getPackageManager();
			permission = (packageManager.checkPermission(Manifest.permission.CAMERA, MyGlobal.PackageName) == PackageManager.PERMISSION_GRANTED);
			if (!permission) {
				Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
				finish();
				// Returning right away after finish keeps the views below from being wired.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Add a listener to the Capture button
		captureButton = (Button) findViewById(R.id.btnRecord);
		captureButton.setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);

		recIcon = (ImageView) findViewById(R.id.recIcon); // 红点指示器
		recTime = (TextView) findViewById(R.id.recTime); // 拍摄时间
		recCapacity = (TextView) findViewById(R.id.recCapacity);

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		video = (CustomVideoView) findViewById(R.id.video);
		video.setVisibility(View.INVISIBLE);
		video.setDimensions((int) getResources().getDimension(R.dimen.capture_video_width), (int) getResources().getDimension(R.dimen.capture_video_height));

		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		btnPlay.setVisibility(View.GONE);
		btnPlay.setOnClickListener(this);

		loFooter = (RelativeLayout) findViewById(R.id.loFooter);

		preview = (FrameLayout) findViewById(R.id.videoview);

		// On success, showRecordTime shows 0:00 and bumps mTime to 1; startRecord later resets it
		// to 0.
		if (!initCamera()) {
			finish();
		} else {
			save_path = getIntent().getStringExtra("save_path");

			showRecordTime();

			isOn = true;
			Message message = Message.obtain();
			message.what = REFRESH_TIME;

			timer_handler.sendMessageDelayed(message, TIMER_INTERVAL); // 开启计时，更新时间
		}
	}

	// 刷新时间
	void showRecordTime() {
		// Example: mTime 3725 gives h=1, m=2, s=5 and shows "1:02:05"; mTime 125 gives "2:05".
		int s = mTime % 60;// 秒
		int m = (mTime / 60) % 60;// 分
		int h = mTime / (60 * 60);// 时

		if (h > 0) {
			recTime.setText(String.format("%d:%02d:%02d", h, m, s));
		} else {
			recTime.setText(String.format("%d:%02d", m, s));
		}

		mTime++;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The preview can start only once the surface exists, so it starts here and not in
			// initCamera.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Toast.makeText(this, "设备不支持！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * MediaRecorder needs this order: the camera is unlocked and attached, then the sources, then
	 * the output format, then the encoders and output file, then prepare. On a prepare failure it
	 * releases the recorder and returns false.
	 */
	private boolean prepareVideoRecorder() {

		mMediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// Re-read on every recording, so a recording made after a save writes to the extra's path
		// again, not to the moved file.
		save_path = getIntent().getStringExtra("save_path");
		mMediaRecorder.setOutputFile(save_path);

		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

		try {
			// Matches the 90-degree display orientation used in portrait; if the hint cannot be
			// set, recording goes ahead without it.
			mMediaRecorder.setOrientationHint(90);
		} catch (Exception e) {

		}

		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Toast.makeText(this, "设备不支持！", Toast.LENGTH_LONG).show();
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Toast.makeText(this, "设备不支持！", Toast.LENGTH_LONG).show();
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isRecording) {
			stopRecord();
		} else {
			releaseMediaRecorder();
		}
	}

	private boolean initCamera() {
		boolean init = true;

		try {
			// When a camera is already held, it is released before reopening, because a second
			// open would fail while it is held.
			if (mCamera == null) {
				mCamera = getCameraInstance();
				mPreview = new CameraPreview(this, mCamera);
			} else {
				mCamera.release();
				mCamera = getCameraInstance();
				mPreview = new CameraPreview(this, mCamera);
			}
			preview.addView(mPreview);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
			return false;
		}

		try {
			Camera.Parameters params = mCamera.getParameters();
			params.set("cam_mode", 1);
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(params);

			// Cached for getEffectiveVideoSize and getMaxSupportedVideoSize.
			sizes = params.getSupportedPreviewSizes();
		} catch (Exception e) {
			// If the camera parameters cannot be read, recording is disabled and onCreate finishes
			// the activity.
			captureButton.setEnabled(false);
			Toast.makeText(this, "相机权限已关闭，请在系统设置开启相机权限！", Toast.LENGTH_LONG).show();
			init = false;
		}

		return init;
	}

	/**
	 * The recorder is released before the camera because releaseMediaRecorder relocks mCamera,
	 * which must still be non-null.
	 */
	void closeCamera() {
		preview.removeView(mPreview);
		// important: call releaseMediaRecorder() to release the camera for other applications
		releaseMediaRecorder();
		releaseCamera();
		mCamera = null;
	}

	/**
	 * Requires a successful prepareVideoRecorder. isRecorded stays false until stopRecord
	 * succeeds, so play, save and send refuse a recording in progress.
	 */
	void startRecord() {

		mMediaRecorder.start();

		captureButton.setBackgroundResource(R.drawable.video_recorder_recording_btn);
		isRecording = true;
		isRecorded = false;

		mTime = 0;

		recIcon.setImageResource(R.drawable.rec_icon_anim);
		AnimationDrawable ani = (AnimationDrawable) recIcon.getDrawable();
		ani.start();
	}

	// 停止录像
	void stopRecord() {

		boolean stopped = true;
		try {
			// stop throws a RuntimeException when no valid data was captured, for example when
			// recording is stopped almost at once; isRecorded is then left false.
			mMediaRecorder.stop(); // stop the recording
		} catch (RuntimeException e) {
			e.printStackTrace();
			stopped = false;
		}

		releaseMediaRecorder(); // release the MediaRecorder object

		mCamera.lock(); // take camera access back from MediaRecorder

		captureButton.setBackgroundResource(R.drawable.video_recorder_start_btn);
		isRecording = false;
		isRecorded = stopped;

		recIcon.setImageResource(R.drawable.recording_icon_light);
	}

	// 播放视频文件 录制时或录制后状态的切换
	void changeViewState(boolean isRec) {
		if (isRec) { // 录制时
			recCapacity.setVisibility(View.GONE);
			preview.setVisibility(View.VISIBLE);
			video.setVisibility(View.GONE);
			btnPlay.setVisibility(View.GONE);
		} else {
			recCapacity.setVisibility(View.VISIBLE);
			preview.setVisibility(View.GONE);
			video.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.VISIBLE);

			File file = new File(save_path);

			recCapacity.setText(file.length() / 1024 + " KB");

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing isOn and removing pending messages ends the tick loop, so the handler never
		// touches released objects.
		isOn = false;

		if (isRecording) {
			stopRecord();
		} else {
			releaseMediaRecorder();
		}
		releaseCamera();
		if (timer_handler != null) {
			timer_handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Setting the recorder to null makes repeat calls no-ops; the relock needs mCamera to be
	 * non-null.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	// Releases the camera resource for use by other applications
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	// Camera.open() method will throw an exception if the camera is not available
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {

		}
		return c; // returns null if camera is unavailable
	}

	@Override
	public void onError(int error, Camera camera) {
		// Only a dead camera service or an unknown error closes the activity; other error codes
		// are ignored.
		if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
			releaseCamera();
			finish();
			Toast.makeText(this, "相机无法使用！", Toast.LENGTH_LONG).show();
		}
	}

	public Camera.Size getMaxSupportedVideoSize() {
		int maximum = sizes.get(0).width;
		int position = 0;
		for (int i = 0; i < sizes.size() - 1; i++) {
			if (sizes.get(i).width > maximum) {
				maximum = sizes.get(i).width;
				position = i - 1;
			}
		}
		if (position == 0) {
			int max = sizes.get(1).width;
			position = 1;
			for (int i = 1; i < sizes.size() - 1; i++) {
				if (sizes.get(i).width > max) {
					max = sizes.get(i).width;
					position = i;
				}
			}
		}

		return sizes.get(position);
	}

	/**
	 * Picks the widest size above 320 and at most 640 wide, falling back to index 0. Example:
	 * widths [1920, 640, 480, 176] give the 640 entry at index 1.
	 */
	public Camera.Size getEffectiveVideoSize() {
		int maximum = 320;
		int position = 0;
		for (int i = 0; i < sizes.size() - 1; i++) {
			if (sizes.get(i).width > maximum && sizes.get(i).width <= 640) {
				maximum = sizes.get(i).width;
				position = i;
			}
		}

		return sizes.get(position);
	}

	// @formatter:on

	private String getSaveFileName() {
		// 以当前时间为文件名
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = df.format(new Date());

		// The name is "cat_video_" plus a 14-digit yyyyMMddHHmmss stamp and ".mp4", so two saves
		// in the same second get the same name.
		String name = "cat_video_" + date + ".mp4";

		return MyUtil.getSavePath(mContext) + name;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// 点击返回按钮
			case R.id.btnBack:
				finish();
				break;

			// 点击播放按钮
			case R.id.btnPlay:
				// The base class's thread flag is set only while btnSave moves the file.
				if (getThread_flag()) {
					Toast.makeText(this, "现在保存中！", Toast.LENGTH_LONG).show();
					break;
				}

				if (isRecorded) {
					btnPlay.setVisibility(View.GONE);

					// 添加medieacontroller可以控制进度条
					MediaController controller = new MediaController(this);
					// 要控制进度条距离底部的距离
					controller.setPadding(0, 0, 0, loFooter.getHeight()); //loFooter Height
					video.setMediaController(controller);

					// 设置发生错误监听
					video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// 播放视频发生错误时重新显示播放按钮
							btnPlay.setVisibility(View.VISIBLE);
							return true;
						}
					});
					// 设置播放完成监听
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// 播放完成时重新显示播放按钮
							btnPlay.setVisibility(View.VISIBLE);
						}
					});

					video.requestFocus();
					// Plays whatever save_path points to now, which after a save is the moved
					// file.
					video.setVideoURI(Uri.parse(save_path));
					video.start();
				}
				break;

			case R.id.btnRecord:
				if (getThread_flag()) {
					Toast.makeText(this, "现在保存中！", Toast.LENGTH_LONG).show();
					break;
				}

				// Stops playback of the preview so the player does not run while the camera
				// records.
				if (video.isPlaying()) { // 播放视频时录像，停止播放本地已录制的视频预览
					video.stopPlayback();
				}

				if (isRecording) {
					// stop recording and release camera
					stopRecord();

					changeViewState(false);

					// The camera is closed after each recording, so the next press takes the
					// mCamera == null branch and reopens it.
					if (mCamera != null) {
						closeCamera();
					}
				} else {
					changeViewState(true);

					// initialize video camera
					if (mCamera == null) {
						// The camera was closed after the last recording, so it is reopened before
						// the delayed prepare.
						initCamera();
						// 延迟300毫秒后准备并开始录制

						new Handler().postDelayed(new Runnable() {
							public void run() {
								// Skips this run if a recorder already exists, for example from a
								// quick second press whose run went first.
								if (mMediaRecorder != null) return;
								try {
									if (prepareVideoRecorder()) {
										startRecord();
									} else {
										releaseMediaRecorder();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 300);
					} else {
						try {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (mMediaRecorder != null) return;
									try {
										if (prepareVideoRecorder()) {
											startRecord();
										} else {
											releaseMediaRecorder();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 300);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case R.id.btnSave:
				// Saving is ignored while recording, and refused with a message until a recording
				// has stopped successfully.
				if (isRecording) {
					break;
				}
				if (!isRecorded) {
					Toast.makeText(this, getString(R.string.msg_paishe_shipin), Toast.LENGTH_LONG).show();
					break;
				}

				// The flag wraps a synchronous move on the UI thread and is cleared whether or not
				// the move succeeds.
				if (!getThread_flag()) {
					setThread_flag(true);
					String newfileName = getSaveFileName();
					try {
						MyUtil.move(save_path, newfileName);
						// Updated only after a successful move, so play and send then use the new
						// location.
						save_path = newfileName;
						Toast.makeText(mContext, getString(R.string.msg_shipin_yibaocundao) + save_path + "！", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
					}
					setThread_flag(false);
				}
				break;

			case R.id.btnSend:
				if (isRecording) {
					break;
				}
				if (getThread_flag()) {
					Toast.makeText(this, "现在保存中！", Toast.LENGTH_LONG).show();
					break;
				}
				if (!isRecorded) {
					Toast.makeText(this, "请拍摄视频！", Toast.LENGTH_LONG).show();
					break;
				}

				Intent intent = new Intent();
				// The caller reads the recording's path from the "path" extra of the RESULT_OK
				// intent.
				intent.putExtra("path", save_path);
				this.setResult(Activity.RESULT_OK, intent);
				finish();

				break;

			default:
				break;
		}
	}

}
