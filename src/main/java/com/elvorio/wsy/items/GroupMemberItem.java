/*
 * One group member (id and name). It can be filled from server JSON and passed between screens as
 * a Parcelable.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupMemberItem implements Parcelable {
	public long userIdx = 0;
	public String userName = "";

	public void setPropertys(JSONObject obj) {
		userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
		userName = MyUtil.getStrFromObj(obj.get("userName"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userIdx);
		dest.writeString(userName);
	}

	public static final Creator<GroupMemberItem> CREATOR = new Creator<GroupMemberItem>() {
		public GroupMemberItem createFromParcel(Parcel in) {
			// Reads a long, then a string, which is exactly the order writeToParcel writes them.
			// The two methods must change together, or the id and name are read from the wrong
			// bytes.
			GroupMemberItem item = new GroupMemberItem();
			item.userIdx = in.readLong();
			item.userName = in.readString();
			return item;
		}

		public GroupMemberItem[] newArray(int size) {
			return new GroupMemberItem[size];
		}
	};
}
