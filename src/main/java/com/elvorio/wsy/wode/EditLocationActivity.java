/*
 * Lets the user set the profile's "comefrom" region, either by picking province, city and district
 * in a DlgRegion sheet or by taking the address from a Baidu location fix. init wires the views,
 * starts the LocationClient and seeds firstAddress and inputAddress from the "nowLocation" extra.
 * The listener fills the Baidu row and makes it tappable only when a district came back. Tapping a
 * row finishes at once if the address equals firstAddress, and otherwise sends it through
 * setLocation; handler receives the reply as type 14. On success it updates myglobal.user, returns
 * the new value as "resultLocate" with RESULT_OK and finishes.
 */
package com.elvorio.wsy.wode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.dlg.DlgRegion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * 更改地址
 */
public class EditLocationActivity extends MyBaseActivity2 {

	private TextView filledLocateTextView;
	private TextView changeTextView;
	private LinearLayout filledLocateLinearLayout;
	/**
	 * Address shown on entry; a pick equal to it finishes the screen without a network call.
	 */
	private String firstAddress;
	/**
	 * Region picked in the dialog. Both fields start as the not-filled label, which onClick treats
	 * as meaning nothing was chosen yet.
	 */
	private String inputAddress;
	
	private TextView baiduFilledLocateTextView;
	private TextView baiduChangeTextView;
	private LinearLayout baiduFilledLocateLinearLayout;

	private ImageView loadingImageView;
	private Animation cycleAnimation;

	/**
	 * Created in init and stopped in onDestroy, so onDestroy depends on init having run first.
	 */
	private LocationClient mLocationClient = null;
	private MyLocationListenner myListener = new MyLocationListenner();
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_location);
		init();
	}

	@Override
	public void onDestroy() {
		// 退出时销毁定位
		mLocationClient.stop();

		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// One looping animation with a linear interpolator so the spinner turns at an even speed;
		// it is reused for every re-locate.
		cycleAnimation = AnimationUtils
				.loadAnimation(mContext, R.anim.loading_cycle);
		LinearInterpolator lir = new LinearInterpolator();
		cycleAnimation.setInterpolator(lir);

		// 初始化标题
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.label_edit_location);

		// 定位
		// 声明LocationClient类
		mLocationClient = new LocationClient(this); 
		// 注册监听函数 
		mLocationClient.registerLocationListener(myListener);
		// 设置定位参数
		setLocationOption();
		// 开始定位
		mLocationClient.start();
		
		// The label text doubles as the "nothing chosen" marker, so both fields must be set before
		// the extra can overwrite them.
		firstAddress = getString(R.string.label_not_filling);
		inputAddress = getString(R.string.label_not_filling);

		
		
		// 上次定位的地址,如果没有则显示未填写
		filledLocateTextView = (TextView) findViewById(R.id.filled_edit_locate_tv);
		String location = getIntent().getStringExtra("nowLocation");
		// When an earlier location is passed in, both fields take it, so submitting it unchanged
		// just finishes.
		if (!MyUtil.isEmpty(location)) {
			filledLocateTextView.setText(location);
			firstAddress = location;
			inputAddress = location;
		}
		// 更改输入地址
		changeTextView = (TextView) findViewById(R.id.change_edit_locate_tv);
		changeTextView.setOnClickListener(this);
		filledLocateLinearLayout = (LinearLayout) findViewById(R.id.filled_edit_locate_ll);
		filledLocateLinearLayout.setOnClickListener(this);

		// 刷新定位
		loadingImageView = (ImageView) findViewById(R.id.loading_edit_locate_iv);
		// The spinner starts together with the location request and is hidden by the listener on
		// its first callback.
		loadingImageView.startAnimation(cycleAnimation);
        // 百度定位的地址
		baiduFilledLocateTextView = (TextView) findViewById(R.id.baidulocate_edit_locate_tv);
		baiduChangeTextView = (TextView) findViewById(R.id.baiduchange_edit_locate_tv);
		baiduChangeTextView.setOnClickListener(this);
		baiduFilledLocateLinearLayout = (LinearLayout) findViewById(R.id.baidulocate_edit_locate_ll);
		baiduFilledLocateLinearLayout.setOnClickListener(this);
		// The Baidu row stays disabled until a fix with a district arrives, so the placeholder
		// text can't be submitted.
		baiduFilledLocateLinearLayout.setClickable(false);
		
		
		
		
		
		
		
		
		
		
		
		// 初始化等待
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		// waitingBox is shown by showWaitingView while a request is in flight and hidden again at
		// the start of handler.
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// 返回
			finish();
			break;


		case R.id.change_edit_locate_tv:
			// 更改填写地址
			final DlgRegion dlg = new DlgRegion(
					EditLocationActivity.this,
					R.style.DialogSlideAnim);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			// Clearing the dim flag keeps the activity undimmed behind the bottom sheet.
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			dlg.show();
			// Fields are read only when isOK is set, joined with single spaces, for example
			// "province city district".
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					if (dlg.isOK) {
						inputAddress = String.format("%s %s %s",
								dlg.mProvinceName, dlg.mCityName,
								dlg.mDistrictName);

						filledLocateTextView.setText(inputAddress);
					}
				}
			});
			break;
		case R.id.filled_edit_locate_ll:
			// Still equal to the label, so nothing was picked yet.
			if (inputAddress.equals(getString(R.string.label_not_filling))) {
				// 没有填写地址，则提示用户填写
				Toast.makeText(mContext, R.string.result_input_address,
						Toast.LENGTH_SHORT).show();
			} else if(inputAddress.equals(firstAddress) ){
				// 地址没有更改时，直接返回
				finish();
			} else{
				// Only a changed address reaches the server; the screen stays open until handler
				// finishes it.
				setLocation(inputAddress);
				}
			break;
		case R.id.baiduchange_edit_locate_tv:
			//重新定位
			baiduFilledLocateLinearLayout.setClickable(false);
			loadingImageView.setVisibility(View.VISIBLE);
			loadingImageView.startAnimation(cycleAnimation);
			baiduFilledLocateTextView.setText(getString(R.string.label_locating));
			
			mLocationClient.start();
			break;
		case R.id.baidulocate_edit_locate_ll:
			// 保存百度定位的位置
			String baiduLocate=baiduFilledLocateTextView.getText().toString().trim();
			if(baiduLocate.equals(firstAddress)){
				// 与原地址相同时，直接返回
				finish();
			}else{
				setLocation(baiduLocate);
			}
			
			
		default:
			break;
		}
	}
	
	
	
	/**
	 * 提交用户字段
	 * @param locate  地址
	 */
	private void setLocation(String locate){
		// Single-entry map sent as the field "comefrom".
		Map<String, String> comefrom = new HashMap<>();
		comefrom.put("comefrom", locate);
		CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(this,
				CallUtils.setUserInfo.class);
		// 14 is the type tag matched in handler's switch; the user token and the stored
		// "wsy_getui_cid" preference go with the call.
		RetrofitUtils.Request(mContext, 14, setUserInfo
						.getCall(myglobal.user.getUserToken(), MyUtil
								.readSecurePrefer(mContext, "wsy_getui_cid"),comefrom), handler);
		showWaitingView();
		
	}
	
	
	

	/**
	 * 联网状态回调
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops replies that arrive once the context is gone.
			if (mContext == null) {
				return;
			}
			hideWaitingView();

			// The reply bundle carries "type", "state" and "content".
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			JSONObject jsContentObj = null;
			// state: 0 正常, 1 网络错误, 2 内容错误
			if (state != 1) {
				// Assumes a content error until the body parses as JSON; a parse exception leaves
				// state at 2, while a network error of 1 is kept as is.
				state = 2;
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
				}
			}
			if (state == 1) {
				// 网络错误
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT)
						.show();

				return;
			} else if (state == 2) {
				// 内容错误
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			switch (type) {
			case 14:
				try {
					// Only a result of "1" counts as success; any other value shows the server's
					// "msg".
					String result = jsContentObj.getString("result");
					if (result != null && result.equals("1")) {
						JSONObject object = jsContentObj.getJSONObject("info");
						// 更改主体存储
						myglobal.user.setComefrom(object.getString("comefrom"));
						Intent data = new Intent();
						data.putExtra("resultLocate", object.getString("comefrom"));
						setResult(RESULT_OK, data);
						finish();
						
						
					} else {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					// A missing key throws here, giving a content-error toast while the screen
					// stays open.
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}
				break;

			
			}

		}
	};

	
    // 设置定位参数
  	private void setLocationOption() {
  		LocationClientOption option = new LocationClientOption();
  		option.setIsNeedAddress(true);// 设置是否需要地址信息，默认为无地址
  		option.setOpenGps(true);// 是否打开gps进行定位
  		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
  		option.setCoorType("gcj02"); // 坐标类型
  		// Asks for a fix every 1000 ms, but the listener stops the client after its first
  		// callback, so each start yields one result.
  		int span = 1000;
  		option.setScanSpan(span);// 扫描间隔时间
  		mLocationClient.setLocOption(option);
  	}

	/**
	 * 实现定位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Runs on every callback, failed or not, so the spinner never stays on after a result.
			loadingImageView.setVisibility(View.GONE);
			loadingImageView.clearAnimation();

			mLocationClient.stop();
			// With no district the failure label is shown and the row stays unclickable; otherwise
			// the three parts are joined and the row becomes tappable.
			if (location.getDistrict() == null) {
				baiduFilledLocateTextView.setText(getString(R.string.label_faile_locate));
			} else {
				String baiduLocation=String.format("%s %s %s",
						location.getProvince(), location.getCity(),
						location.getDistrict());
				baiduFilledLocateTextView.setText(baiduLocation);
				baiduFilledLocateLinearLayout.setClickable(true);
			}

		}
	}

}
