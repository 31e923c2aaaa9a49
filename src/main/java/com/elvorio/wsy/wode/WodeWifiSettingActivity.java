/*
 * Data settings screen with two toggles, one for images and one for videos, each kept as a boolean
 * preference and shown by an icon, plus a button that clears the image loader's caches. initData
 * loads both flags into the fields and icons once in onCreate. Each tap flips the field, updates
 * its icon and writes it back at once, so the stored value and the screen stay in step.
 */
package com.elvorio.wsy.wode;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;

import org.selrivo.MyUtil;

public class WodeWifiSettingActivity extends MyBaseActivity2 {
	/**
	 * These true defaults are replaced by the stored preferences in initData before any tap can
	 * happen.
	 */
	boolean picMode3G=true, vidMode3G=true;
	ImageView ivImgWifi, ivVideoWifi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_wifi_setting);

		initView();
		// initView must run first, since initData sets the icons that it looks up.
		initData();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_shuju_he_huancun);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		
		findViewById(R.id.llImgWifi).setOnClickListener(this);
		findViewById(R.id.llVideoWifi).setOnClickListener(this);
		findViewById(R.id.btnClear).setOnClickListener(this);
		ivImgWifi = (ImageView)findViewById(R.id.ivImgWifi);
		ivVideoWifi = (ImageView)findViewById(R.id.ivVideoWifi);
	}

	void initData() {
		picMode3G = MyUtil.getBooleanPreferences(mContext, "picMode3G");
		vidMode3G = MyUtil.getBooleanPreferences(mContext, "vidMode3G");
		if(picMode3G){
			ivImgWifi.setVisibility(View.VISIBLE);
		}else{
			ivImgWifi.setVisibility(View.GONE);
		}
		if(vidMode3G){
			ivVideoWifi.setVisibility(View.VISIBLE);
		}else{
			ivVideoWifi.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llImgWifi:
			picMode3G = !picMode3G;
			if(picMode3G){
				ivImgWifi.setVisibility(View.VISIBLE);
			}else{
				ivImgWifi.setVisibility(View.GONE);
			}
			MyUtil.putBooleanPreferences(mContext, "picMode3G", picMode3G);
			break;
		case R.id.llVideoWifi:
			vidMode3G = !vidMode3G;
			if(vidMode3G){
				ivVideoWifi.setVisibility(View.VISIBLE);
			}else{
				ivVideoWifi.setVisibility(View.GONE);
			}
			MyUtil.putBooleanPreferences(mContext, "vidMode3G", vidMode3G);
			break;
		// Caches are cleared at once; the success toast follows after one second, with no progress
		// indicator on this screen.
		case R.id.btnClear:
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
            new Handler().postDelayed(new Runnable() {	
				@Override
				public void run() {
					Toast.makeText(WodeWifiSettingActivity.this, getString(R.string.msg_qingchu_tupian_chuncun_chenggong), Toast.LENGTH_SHORT).show();
				}}, 1000);
			break;
		default:
			break;
		}		
	}
}
