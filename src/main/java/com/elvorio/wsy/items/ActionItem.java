/*
 * Parcelable holder for one action entry (id, title, color code), so lists of actions can be
 * passed in intents.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionItem implements Parcelable {
	public int Id = 0;
	public String title = "";
	public int color = 0; // 0 灰 1 红 2 蓝 其他 黑

	public ActionItem(int id, String title, int color) {
		this.Id = id;
		this.title = title;
		this.color = color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(title);
		dest.writeInt(color);
	}

	public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>() {
		public ActionItem createFromParcel(Parcel in) {
			// Values are read in the order writeToParcel writes them (int, string, int). Changing
			// one side without the other mixes up the values.
			return new ActionItem(in.readInt(), in.readString(), in.readInt());
		}

		public ActionItem[] newArray(int size) {
			return new ActionItem[size];
		}
	};
}
