/*
 * One friend request parsed from JSON. getLongValue and getIntValue give 0 for missing keys, and
 * an exception leaves isOk false with only the fields read so far.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

// 好友申请
public class MemberListInfo {
	public long userIdx = 0;
	public String userName = "";
	public String checkInfo = "";
	public int friendStatus = 0; // 1 已通过
	public boolean isOk = true;

	public MemberListInfo(JSONObject jObj) {
		try {
			userIdx = jObj.getLongValue("userIdx");
			userName = MyUtil.getStrFromObj(jObj.get("userName"));
			checkInfo = MyUtil.getStrFromObj(jObj.get("checkInfo"));
			friendStatus = jObj.getIntValue("friendStatus");
		} catch (Exception e) {
			isOk = false;
		}
	}
}
