package com.elvorio.wsy.input;

import android.os.Bundle;

import com.elvorio.wsy.wode.WodeEditTextActivity;

/**
 * 文字输入页 (如好友备注): IT_KEY_PAGE_TYPE, IT_KEY_1 标题, IT_KEY_2 提示, IT_KEY_3 原文。
 * 保存时以 RESULT_OK 带 IT_KEY_1 返回, 由调用者保存。画面同 WodeEditTextActivity
 */
public class InputTextActivity extends WodeEditTextActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EDIT_TYPE, EDIT_INPUT_TEXT).putExtra(EDIT_CONT, getIntent().getStringExtra("IT_KEY_3"));
		super.onCreate(savedInstanceState);
	}
}
