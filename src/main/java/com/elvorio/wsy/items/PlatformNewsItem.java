/*
 * Holds one news message for a user and fills it either from a fastjson object sent by the server
 * or from the current row of a local database cursor. The JSON path takes the receiver from the
 * caller's idx and never touches Idx or parentIdx. The cursor path reads all thirteen fields, so
 * only cursor-loaded items carry the row's Idx and parentIdx.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.selrivo.MyUtil;

public class PlatformNewsItem implements Serializable {

	private final static long serialVersionUID = 1L;

	public long Idx = 0;// 唯一idx
	public long userIdx = 0;// 接收人
	public long newsIdx = 0;// 消息idx
	public long subIdx = 0;// 子表idx
	
	public int mainFlag = 0;
	public int linkFlag = 0;// 外链标记
	public String title = "";// 标题
	public String content = "";// 内容
	public String imagePath = "";// 配图Path
	public String linkPath = "";// 外链地址
	public String makeName = "";// 创建者名称
	public String makeDate = "";// 发布时间
	public long parentIdx = 0;// 回复的parentIdx

	/**
	 * JSON key descript feeds content. A null obj leaves every field unchanged, and an absent key
	 * reaches MyUtil as null because fastjson get returns null for missing keys.
	 */
	public void setPropertys(JSONObject obj, long myIdx) {
		if (obj != null) {
			userIdx = myIdx;
			newsIdx = MyUtil.getLongFromObj(obj.get("newsIdx"));
			subIdx = MyUtil.getLongFromObj(obj.get("subIdx"));
			mainFlag = MyUtil.getIntFromObj(obj.get("mainFlag"));
			linkFlag = MyUtil.getIntFromObj(obj.get("linkFlag"));
			title = MyUtil.getStrFromObj(obj.get("title"));
			content = MyUtil.getStrFromObj(obj.get("descript"));
			imagePath = MyUtil.getStrFromObj(obj.get("imagePath"));
			linkPath = MyUtil.getStrFromObj(obj.get("linkPath"));
			makeName = MyUtil.getStrFromObj(obj.get("makeName"));
			makeDate = MyUtil.getStrFromObj(obj.get("makeDate"));
		}
	}

	/**
	 * The cursor must already be positioned on a row, and each column name matches its field name,
	 * including content.
	 */
	public void setPropertysDB(Cursor cur) {
		if (cur != null) {
			Idx = cur.getLong(cur.getColumnIndex("Idx"));
			userIdx = cur.getLong(cur.getColumnIndex("userIdx"));
			newsIdx = cur.getLong(cur.getColumnIndex("newsIdx"));
			subIdx = cur.getLong(cur.getColumnIndex("subIdx"));

			mainFlag = cur.getInt(cur.getColumnIndex("mainFlag"));
			linkFlag = cur.getInt(cur.getColumnIndex("linkFlag"));
			title = cur.getString(cur.getColumnIndex("title"));
			content = cur.getString(cur.getColumnIndex("content"));
			imagePath = cur.getString(cur.getColumnIndex("imagePath"));
			linkPath = cur.getString(cur.getColumnIndex("linkPath"));
			makeName = cur.getString(cur.getColumnIndex("makeName"));
			makeDate = cur.getString(cur.getColumnIndex("makeDate"));
			parentIdx = cur.getLong(cur.getColumnIndex("parentIdx"));
		}
	}

}
