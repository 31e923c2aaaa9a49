/*
 * Turns the parent's search screen into a lookup of one user by phone number. The keyword field is
 * switched to phone input. Each text change clears the shown results, and once the text is a valid
 * mobile number it sends a lookup request and shows the waiting view.
 */
package com.elvorio.wsy.haoyou;

import android.text.InputType;

import com.elvorio.wsy.R;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * 添加好友: 按手机号向服务器查找用户 (getMemberByPhone)。
 * 界面与结果的去向同 HaoyouSearchNewActivity: 好友 → 资料页, 非好友 → 加好友页
 */
public class HaoyouChazhaoActivity extends HaoyouSearchNewActivity {

	@Override
	void initData() {
		etKeyword.setHint(R.string.label_shoujihaoma);
		etKeyword.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	// 输入满一个手机号就查找
	@Override
	void performFilter(CharSequence s) {
		// Results are cleared first, so an incomplete or invalid number leaves the list empty
		// instead of still showing an earlier match.
		arrFilteredMemberItems.clear();
		setAdapter();
		String phone = s.toString().trim();
		if (MyUtil.checkMobileNO(phone)) {
			CallUtils.getMemberByPhone api = RetrofitUtils.createApi(mContext, CallUtils.getMemberByPhone.class);
			RetrofitUtils.Request(mContext, 37, api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), phone, "41"), handler);
			showWaitingView();
		}
	}
}
