/*
 * Holds one menu entry, with optional child entries in subMenu. The entry is filled from a JSON
 * object or rebuilt from a Parcel. Only the flat fields travel through the Parcel, so a parcelled
 * copy loses its children.
 */
package com.elvorio.wsy.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PTMenuItem implements Parcelable {
    public long adminIdx = 0;
    public String content = "";
    public String extra = "";
    public int linkFlag = 0;
    public String linkPath = "";
    public long menuIdx = 0;
    public int menuKind = 0;
    public long newsIdx = 0;
    /**
     * Id of the parent entry, as read from the "parentIdx" key; the code here does not link it to
     * subMenu.
     */
    public long parentIdx = 0;
    public String title = "";
    /**
     * Never created here and not parcelled, so it stays null until a caller assigns a list, and
     * any copy from CREATOR has it null.
     */
    public ArrayList<PTMenuItem> subMenu;

    public PTMenuItem() {
    }

    /**
     * Copies the ten flat keys and leaves subMenu as it was; a null obj changes nothing.
     */
    public void setPropertys(JSONObject obj) {
        if (obj != null) {
            adminIdx = MyUtil.getLongFromObj(obj.get("adminIdx"));
            content = MyUtil.getStrFromObj(obj.get("content"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            linkFlag = MyUtil.getIntFromObj(obj.get("linkFlag"));
            linkPath = MyUtil.getStrFromObj(obj.get("linkPath"));
            menuIdx = MyUtil.getLongFromObj(obj.get("menuIdx"));
            menuKind = MyUtil.getIntFromObj(obj.get("menuKind"));
            newsIdx = MyUtil.getLongFromObj(obj.get("newsIdx"));
            parentIdx = MyUtil.getLongFromObj(obj.get("parentIdx"));
            title = MyUtil.getStrFromObj(obj.get("title"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order CREATOR reads them; subMenu is omitted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(adminIdx);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeInt(linkFlag);
        dest.writeString(linkPath);
        dest.writeLong(menuIdx);
        dest.writeInt(menuKind);
        dest.writeLong(newsIdx);
        dest.writeLong(parentIdx);
        dest.writeString(title);
    }

    /**
     * Rebuilds the flat fields in write order; the result's subMenu is null.
     */
    public static final Creator<PTMenuItem> CREATOR = new Creator<PTMenuItem>() {
        public PTMenuItem createFromParcel(Parcel in) {
            PTMenuItem details = new PTMenuItem();
            details.adminIdx = in.readLong();
            details.content = in.readString();
            details.extra = in.readString();
            details.linkFlag = in.readInt();
            details.linkPath = in.readString();
            details.menuIdx = in.readLong();
            details.menuKind = in.readInt();
            details.newsIdx = in.readLong();
            details.parentIdx = in.readLong();
            details.title = in.readString();
            return details;
        }

        @Override
        public PTMenuItem[] newArray(int size) {
            return new PTMenuItem[size];
        }
    };
}
