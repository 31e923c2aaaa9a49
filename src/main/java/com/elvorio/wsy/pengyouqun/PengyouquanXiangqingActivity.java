/*
 * Shows a single post by id, reusing the full feed screen and its like, comment and delete code.
 * After the parent builds the page, it hides the options bar and header and turns off load-more.
 * The list request is replaced by a single-post request. If a reload returns no post, the screen
 * closes, and on destroy two local broadcasts ask both feed lists to reload.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvorio.wsy.R;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * 说说详情 (IT_KEY_IDX: actionIdx): 朋友圈页面只显示这一条, 赞、评论、回复、删除都用它的代码
 */
public class PengyouquanXiangqingActivity extends PengyouquanMainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiangqing);
		findViewById(R.id.loOption).setVisibility(View.GONE);
		lvList.findViewById(R.id.reHeaderFrame).setVisibility(View.GONE);
		lvList.setPullLoadEnable(false);
	}

	@Override
	void getActionList(boolean ifShow, boolean ifFirst) {
		CallUtils.getActionInfo getActionInfo = RetrofitUtils.createApi(this, CallUtils.getActionInfo.class);
		// The post id comes from IT_KEY_IDX (default 0) and is sent as a string. 53 is the request
		// type handed to the shared handler.
		RetrofitUtils.Request(mContext, 53, getActionInfo.getCall(myglobal.user.getUserToken(),
				MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), getIntent().getLongExtra("IT_KEY_IDX", 0) + ""), handler);
		if (ifShow) {
			showWaitingView();
		}
	}

	@Override
	void setAdapter() {
		// The adapter check lets the first call, before any adapter exists, go to the parent.
		// After that, an empty list means the post is gone, so the screen finishes instead of
		// showing an empty page.
		if (listAdapter != null && arrList.isEmpty()) {
			finish(); // 已删除
		} else {
			super.setAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 赞、评论、删除过, 朋友圈列表重新取得
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));
	}
}
