/*
 * Holds one user's id and display name read from a fastjson object, plus view references and a
 * width kept alongside for display. isOk reports whether building from JSON finished without an
 * exception.
 */
package com.elvorio.wsy.items;

import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.selrivo.MyUtil;

public class ZanInfo implements Serializable {

	private final static long serialVersionUID = 1L;
	
	public long userIdx = 0;
	public String userName = "";
	
	public int width = 0;
	public boolean isOk = true;
	public String friendComment = "";// 备注
	
	public View v;
	public LinearLayout liFrame;

	public ZanInfo() {
	}

	/**
	 * A friendComment that passes MyUtil.isValid replaces userName. Any exception, including one
	 * from a null jObj, sets isOk to false and keeps fields already assigned.
	 */
	public ZanInfo(JSONObject jObj) {
		try {
			userIdx = jObj.getLongValue("userIdx");
			userName = jObj.getString("userName");
			friendComment = MyUtil.getStrFromObj(jObj.get("friendComment"));
			if (MyUtil.isValid(friendComment)) {
				userName = friendComment;
			}

		} catch (Exception e) {
			isOk = false;
		}
	}
	
}
