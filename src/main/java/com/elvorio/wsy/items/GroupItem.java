/*
 * Group id and name, filled from a server JSON object through the MyUtil conversion helpers.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupItem {
	public long groupIdx = 0;
	public String groupName = "";

	public void setPropertys(JSONObject obj) {
		groupIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
		groupName = MyUtil.getStrFromObj(obj.get("groupName"));
	}
}
