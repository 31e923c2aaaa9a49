/*
 * Base activity offering a waiting overlay, a progress dialog, toasts and presets for Universal
 * Image Loader. Each preset comes from options(img, cache), which sets caching and the placeholder
 * image; several presets share identical settings. onDestroy clears mContext only after the
 * current main-thread work ends, and callbacks that arrive later can use the null as a sign to
 * stop.
 */
package com.elvorio.wsy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

// 界面基类: 等待框、提示、图片加载 (mContext / myglobal 来自 MyActivity)
public abstract class UIBaseActivity extends MyActivity implements View.OnClickListener {

	protected RelativeLayout waitingBox;
	protected ProgressDialog prog;

	/**
	 * All activities share the loader singleton, so its caches are shared too.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions optionsPortrait = options(R.drawable.default_icon, true).build();
	public DisplayImageOptions optionsIcon = options(R.drawable.default_icon, true).build();
	public DisplayImageOptions optionsBanner = options(R.drawable.default_icon, true).build();
	public DisplayImageOptions optionsPengyouquanBanner = options(R.drawable.default_icon, true).build();
	public DisplayImageOptions optionsFile = options(R.drawable.default_icon, true).build();
	/**
	 * Rounds image corners with a 10 pixel radius.
	 */
	public DisplayImageOptions optionsRoundPortrait = options(R.drawable.default_icon, true).displayer(new RoundedBitmapDisplayer(10)).build();
	public DisplayImageOptions optionsIconFitxy = options(R.drawable.default_icon, true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	public DisplayImageOptions optionsIconNoCache = options(R.drawable.default_icon, false).build();
	public DisplayImageOptions optionsNoLoading2 = options(0, true).build();
	public DisplayImageOptions optionsNone = options(0, true).build();

	private static DisplayImageOptions.Builder options(int img, boolean cache) {
		// cache false turns off both memory and disc caching; EXIF orientation is applied when
		// decoding.
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder().cacheInMemory(cache).cacheOnDisc(cache).considerExifParams(true);
		// img 0 means no placeholder for loading, empty URI or failure.
		return img == 0 ? b : b.showImageOnLoading(img).showImageForEmptyUri(img).showImageOnFail(img);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 子类在 super.onDestroy() 之后仍会用到 mContext, 故延后置空; 之后到达的回调据此忽略
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mContext = null;
			}
		});
	}

	public void showWaitingView() {
		// Subclasses must assign waitingBox for the overlay to appear; while it is null nothing
		// happens.
		if (waitingBox != null) waitingBox.setVisibility(View.VISIBLE);
	}

	public void hideWaitingView() {
		if (waitingBox != null) waitingBox.setVisibility(View.GONE);
		// Also dismisses the progress dialog, so one call ends both kinds of waiting.
		hideProgDlg();
	}

	public void showProgDlg(boolean cancelable) {
		// Each call makes a new dialog and keeps only that one, so hideProgDlg dismisses only the
		// latest.
		prog = new ProgressDialog(this);
		prog.setCancelable(cancelable);
		prog.show();
	}

	public void hideProgDlg() {
		if (prog != null && prog.isShowing()) prog.dismiss();
	}

	public void shortToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	// flag: 0 头像、列表缩略图, 1 大图 (二维码、横幅、聊天图片)
	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions options, int flag) {
		showImageByLoader(url, iv, options, flag, null);
	}

	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions options, int flag, ImageLoadingListener listener) {
		// The listener may be null when no load callbacks are needed.
		imageLoader.displayImage(url, iv, options, listener);
	}
}
