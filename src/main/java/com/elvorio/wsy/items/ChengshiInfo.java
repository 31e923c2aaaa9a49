/*
 * Reads one area row from a cursor. If either column is missing, the object still exists but isOk
 * is false.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;

// tb_area 的一行 (省/市/区)
public class ChengshiInfo {
	public String areaIdx = "";
	public String areaName = "";
	public boolean isOk = true;

	public ChengshiInfo(Cursor cursor) {
		try {
			areaIdx = cursor.getString(cursor.getColumnIndexOrThrow("areaIdx"));
			areaName = cursor.getString(cursor.getColumnIndexOrThrow("areaName"));
		} catch (Exception e) {
			isOk = false;
		}
	}
}
