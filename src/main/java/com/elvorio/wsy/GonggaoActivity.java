/*
 * Shows a full-screen ad image with a skip label that counts down, then hands over to
 * MainActivity. onCreate loads the link, image URL and countdown seconds from
 * MyGlobal.appDataInfo, labels the skip button, starts the image load, and posts a runnable that
 * fires every second. Each tick decrements nCount and either relabels or leaves once it reaches
 * zero. Tapping skip, pressing back, or the count running out all go through goMainActivity, while
 * tapping the image opens the link in webviewActivity.
 */
package com.elvorio.wsy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.selrivo.MyGlobal;

public class GonggaoActivity extends MyBaseActivity2 {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = null;
	private String m_strImgUrl = "";
	private String m_strLinkUrl = "";
	private int nCount = 5;	//单位：秒
	private TextView tvTiaoguo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gonggao);
        options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.considerExifParams(true)
			.build()
        ;
        initView();
        setLinkUrl();
        setTimer();
        setImg();
        // setLinkUrl has to run before setTimer and setImg, since both read the values it loads.
        // The first tick comes one second after creation.
        handler.postDelayed(runnable, 1000);//延时1000ms启动定时器runnable
	}
	
	@Override
    protected void onDestroy() {
		try{
			// Without this, the runnable would keep rescheduling itself after the activity is
			// gone.
			handler.removeCallbacks(runnable);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void initView() {
		tvTiaoguo = (TextView)findViewById(R.id.tvTiaoguo);
		tvTiaoguo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMainActivity();
			}
		});
        findViewById(R.id.ivImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goWebActivity();
			}
		});
	}

	@Override
	public void onClick(View view) {
	}
	
	private void setLinkUrl(){
		try{
			m_strLinkUrl = MyGlobal.appDataInfo.getString("linkPath");
			m_strImgUrl = UtilsMe.getImgUrl(MyGlobal.appDataInfo.getString("filePath"));
			// If either getString throws, the lines after it are skipped, leaving the defaults of
			// empty URLs and a five-second count.
			nCount = MyGlobal.appDataInfo.getInt("advertisementTime");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		goMainActivity();
	}

	private void goMainActivity() {
    	// A new MainActivity is started only when none is recorded; otherwise this activity just
    	// finishes.
    	if(myglobal.mainActivity==null){
			Intent it=new Intent(GonggaoActivity.this, MainActivity.class);
			this.startActivity(it);
    	}	    	
    	GonggaoActivity.this.finish();
	}
	
	private void goWebActivity() {
    	// This activity finishes first, then the web page is started with the link loaded from
    	// appDataInfo.
    	goMainActivity();
    	Intent it=new Intent(GonggaoActivity.this, webviewActivity.class);
		it.putExtra(GlobalConst.WEB_LOAD_URL, m_strLinkUrl);
		it.putExtra(GlobalConst.WEB_IF_HIDE_TOPRIGHT_ALL, true);
		this.startActivity(it);
	}
	
	private void setTimer(){
		//"跳过(5s)"
		tvTiaoguo.setText(String.format("%s%ds", getString(R.string.label_tiaoguo), nCount));
	}
	
	private void setImg() {
		ImageView ivImg = (ImageView)findViewById(R.id.ivImg);
		imageLoader.displayImage(m_strImgUrl, ivImg, options, null);
	}
	
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			GonggaoActivity.this.countTimer();
			handler.postDelayed(this, 1000);//延时1000ms循环执行
		}
	};
	
	@SuppressLint("NewApi")
	private void countTimer(){
		// With advertisementTime 3, the ticks at one and two seconds show 2 and 1, and the third
		// tick reaches 0 and leaves. isDestroyed stops a late tick from navigating a second time.
		nCount--;
		if(nCount<=0){
			if(!isDestroyed()){
				goMainActivity();
			}
		}else{
			setTimer();
		}
	}
}
