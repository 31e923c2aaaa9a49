/*
 * Holds one summary entry for a conversation with a friend or a group, filled from a JSON object,
 * a database row or a Parcel. The JSON setter flips the message's viewpoint: the receiver becomes
 * userIdx and the sender becomes targetIdx. It also chooses the display name by isGroup. The
 * cursor setter reads swapped column names for the two name fields. The Parcel round trip drops
 * groupName, so a copy comes back with it empty.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class NewsItem implements Parcelable {
    public long Idx = 0;
    public long userIdx = 0;
    /**
     * The other party: the "senderIdx" key in JSON, or the "targetIdx" column.
     */
    public long targetIdx = 0;
    public int fileType = 0;
    public int msgCount = 0;
    public int isGroup = 0;// 0：friendInfo ； 1：群
    public String name = "";
    /**
     * Set only from the "name" column by setPropertysDB and not parcelled, so an unparcelled copy
     * has "".
     */
    public String groupName = "";
    public String content = "";
    public String extra = "";
    public String msgDate = "";
    /**
     * Set only from the database; the JSON setter leaves it unchanged.
     */
    public int onTop = 0;
    public int chatType = 0;
    /**
     * No setter shown assigns this; it only passes through the Parcel.
     */
    public int pushType = 0;
    public String friendComment = "";

    public NewsItem() {

    }

    /**
     * Maps one JSON object onto the entry and leaves Idx, groupName, onTop and pushType untouched.
     * A null obj changes nothing.
     */
    public void setPropertys(JSONObject obj) {
        if (obj != null) {
            userIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
            targetIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            msgCount = MyUtil.getIntFromObj(obj.get("msgCount"));
            isGroup = MyUtil.getIntFromObj(obj.get("isGroup"));
            // Only 0 reads "userName"; any other value, such as 1 or 2, reads "groupName" into
            // name.
            if (isGroup == 0) {
                name = MyUtil.getStrFromObj(obj.get("userName"));
            } else {
                name = MyUtil.getStrFromObj(obj.get("groupName"));
            }
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            chatType = MyUtil.getIntFromObj(obj.get("chatType"));
            friendComment = MyUtil.getStrFromObj(obj.get("friendComment"));
        }
    }

    /**
     * Note the crossed names: the "itemname" column fills name and the "name" column fills
     * groupName. The cursor must be on a row that has all these columns.
     */
    public void setPropertysDB(Cursor cursor) {
        if (cursor != null) {
            Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
            userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
            targetIdx = cursor.getLong(cursor.getColumnIndex("targetIdx"));
            fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
            msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
            isGroup = cursor.getInt(cursor.getColumnIndex("isGroup"));
            name = cursor.getString(cursor.getColumnIndex("itemname"));
            groupName = cursor.getString(cursor.getColumnIndex("name"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            extra = cursor.getString(cursor.getColumnIndex("extra"));
            msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
            onTop = cursor.getInt(cursor.getColumnIndex("onTop"));
            chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
            friendComment = cursor.getString(cursor.getColumnIndex("friendComment"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must mirror CREATOR; groupName is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(Idx);
        dest.writeLong(userIdx);
        dest.writeLong(targetIdx);
        dest.writeInt(fileType);
        dest.writeInt(msgCount);
        dest.writeInt(isGroup);
        dest.writeString(name);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeString(msgDate);
        dest.writeInt(onTop);
        dest.writeInt(chatType);
        dest.writeInt(pushType);
        dest.writeString(friendComment);
    }

    /**
     * Reads back in the order writeToParcel used, leaving groupName at its default "".
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel in) {
            NewsItem details = new NewsItem();
            details.Idx = in.readLong();
            details.userIdx = in.readLong();
            details.targetIdx = in.readLong();
            details.fileType = in.readInt();
            details.msgCount = in.readInt();
            details.isGroup = in.readInt();
            details.name = in.readString();
            details.content = in.readString();
            details.extra = in.readString();
            details.msgDate = in.readString();
            details.onTop = in.readInt();
            details.chatType = in.readInt();
            details.pushType = in.readInt();
            details.friendComment = in.readString();
            return details;
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
