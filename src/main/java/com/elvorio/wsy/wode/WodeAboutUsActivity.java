/*
 * Shows the about page with the app name and version, plus the user's QR image built from the
 * server host and the stored QR path, or hides that section when the path is empty.
 */
package com.elvorio.wsy.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;

public class WodeAboutUsActivity extends MyBaseActivity2 {
	TextView tvAppName;
	ImageView ivQr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_about_us);
		initView();
	}

	void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.label_guanyu);

		tvAppName = (TextView) findViewById(R.id.tvAppName);
		ivQr = (ImageView) findViewById(R.id.ivQr);
	}

	/**
	 * Called from onResume, so the text and QR visibility follow the current myglobal.user on each
	 * return.
	 */
	void initData() {
		tvAppName.setText(getString(R.string.app_name) + "社交商城V"
				+ Utils.getVersionName(this));

		/**显示二维码*/
		if(myglobal.user.getQrcode().equals("")){
			ivQr.setVisibility(View.GONE);
			findViewById(R.id.tvErweimaTitle).setVisibility(View.GONE);
		}else{
			String[] serverUrl = "https://www.shop.example/weixinpl/mshop/".split("/weixinpl");
			String QrcodeUrl=serverUrl[0]+myglobal.user.getQrcode();
			ivQr.setVisibility(View.VISIBLE);
			findViewById(R.id.tvErweimaTitle).setVisibility(View.VISIBLE);
			showImageByLoader(QrcodeUrl, ivQr, optionsPortrait, 0);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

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

}
