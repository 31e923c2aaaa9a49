/*
 * Holds one friend record filled from a server JSON object, plus fields used for sorting,
 * selection and list display.
 */
package com.elvorio.wsy.items;

import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class FriendItem {
	public long userIdx = 0;
	public String userName = "";
	public String title = ""; // 备注名
	public String userEnName = ""; // 拼音, 排序用
	public String patName = ""; // 推荐人
	public int isNew = 0;
	public int isCheck = 0;
	public boolean isParent = false;
	public ImageView ivCheck = null;

	/**
	 * Only five fields come from the JSON. The pinyin name, check state, parent flag and image
	 * view are left untouched here.
	 */
	public void setPropertys(JSONObject obj) {
		userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
		userName = MyUtil.getStrFromObj(obj.get("userName"));
		title = MyUtil.getStrFromObj(obj.get("title"));
		patName = MyUtil.getStrFromObj(obj.get("patName"));
		isNew = MyUtil.getIntFromObj(obj.get("isNew"));
	}
}
