/*
 * Holds one chat message and fills it from one of three sources: a JSON object from the server, a
 * database row, or a Parcel. The JSON setters come in one-to-one and group pairs, and the group
 * versions read the receiver from the "groupIdx" key and set isGroup to 1. The plain JSON setters
 * and both cursor setters let a valid friendComment replace senderName, while the "Null" variants
 * only store it. Parcel writing and the CREATOR must keep the same field order, and fields left
 * out of the parcel come back at their defaults.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class MessageItem implements Parcelable {
    /**
     * Local row id, set only by the cursor setters and by unparcelling; the JSON setters leave it
     * as it was.
     */
    public long Idx = 0;
    public long userIdx = 0;
    public long msgIdx = 0;
    public int fileType = 0;
    public long senderIdx = 0;
    /**
     * Every setter except the "Null" variants replaces this with friendComment when MyUtil.isValid
     * accepts it.
     */
    public String senderName = ""; // 群聊中会用到
    public long receiverIdx = 0;
    public String content = "";
    public String extra = "";
    public String msgDate = "";
    /**
     * Filled only from the "localPath" column or a Parcel; the JSON setters never touch it.
     */
    public String localPath = "";  // image,video,voice存储路径
    public int isGroup = 0;
    public int chatType = 0;
    /**
     * Each JSON setter forces this to 0, while the cursor setters copy the stored "played" column.
     */
    public int played = 1; //0未读 1已读的
    /**
     * beingUpload, isPlaying and isCheck are not written to the Parcel, so an unparcelled copy has
     * all three at 0.
     */
    public int beingUpload = 0; //0图片或语音或视频上传完成了,1未上传完成.
    public int isPlaying = 0;
    public int isCheck = 0;

    /**
     * View references for the list row; they are not parcelled and are null in any copy built by
     * CREATOR.
     */
    public ImageView ivVoice = null;
    public ImageView ivOtherReadCheck = null;

    public String friendComment = "";

    public MessageItem() {
    }

    /**
     * One-to-one message from JSON; friendComment is stored but does not replace senderName. A
     * null obj returns with every field unchanged, including isGroup and played.
     */
    public void setPropertysNull(JSONObject obj, long uidx) {
        if (obj != null) {
            userIdx = uidx;
            msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            receiverIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            chatType = MyUtil.getIntFromObj(obj.get("chatType"));
            senderName = MyUtil.getStrFromObj(obj.get("senderName"));
            friendComment = MyUtil.getStrFromObj(obj.get("friendComment"));
            isGroup = 0;
            played = 0;
        }
    }

    /**
     * Group version of setPropertysNull: receiverIdx comes from the "groupIdx" key, not
     * "receiverIdx", and isGroup becomes 1.
     */
    public void setPropertys2Null(JSONObject obj, long uidx) {
        if (obj != null) {
            userIdx = uidx;
            msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            senderName = MyUtil.getStrFromObj(obj.get("senderName"));
            receiverIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            chatType = MyUtil.getIntFromObj(obj.get("chatType"));
            isGroup = 1;
            played = 0;
            friendComment = MyUtil.getStrFromObj(obj.get("friendComment"));
        }
    }

    /**
     * Same mapping as setPropertysNull, except that a valid friendComment then overrides the
     * senderName just read.
     */
    public void setPropertys(JSONObject obj, long uidx) {
        if (obj != null) {
            userIdx = uidx;
            msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            receiverIdx = MyUtil.getLongFromObj(obj.get("receiverIdx"));
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            chatType = MyUtil.getIntFromObj(obj.get("chatType"));
            senderName = MyUtil.getStrFromObj(obj.get("senderName"));
            friendComment = MyUtil.getStrFromObj(obj.get("friendComment"));
            // For example, senderName "Lee" with friendComment "Boss" ends as "Boss"; if
            // friendComment is not valid, "Lee" stays.
            if (MyUtil.isValid(friendComment)) {
                senderName = friendComment;
            }
            isGroup = 0;
            played = 0;
        }
    }

    /**
     * Group JSON setter with the friendComment override; receiverIdx is read from "groupIdx".
     */
    public void setPropertys2(JSONObject obj, long uidx) {
        if (obj != null) {
            userIdx = uidx;
            msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            // senderName must be read before the friendComment check below, so that a valid
            // friendComment wins.
            senderName = MyUtil.getStrFromObj(obj.get("senderName"));
            receiverIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            extra = MyUtil.getStrFromObj(obj.get("extra"));
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            chatType = MyUtil.getIntFromObj(obj.get("chatType"));
            isGroup = 1;
            played = 0;
            friendComment = MyUtil.getStrFromObj(obj.get("friendComment"));
            if (MyUtil.isValid(friendComment)) {
                senderName = friendComment;
            }
        }
    }

    /**
     * Reads a one-to-one row, so the cursor must sit on a row that has every named column;
     * getColumnIndex gives -1 for a missing name. No senderName column is read here, so senderName
     * keeps its earlier value unless friendComment is valid.
     */
    public void setPropertysDB(Cursor cursor) {
        if (cursor != null) {
            Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
            userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
            msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
            fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
            senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
            receiverIdx = cursor.getLong(cursor.getColumnIndex("receiverIdx"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            extra = cursor.getString(cursor.getColumnIndex("extra"));
            msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
            localPath = cursor.getString(cursor.getColumnIndex("localPath"));
            played = cursor.getInt(cursor.getColumnIndex("played"));
            chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
            friendComment = cursor.getString(cursor.getColumnIndex("friendComment"));
            if (MyUtil.isValid(friendComment)) {
                senderName = friendComment;
            }
            isGroup = 0;
        }
    }

    /**
     * Group row: the "groupIdx" column fills receiverIdx, and senderName is read from its column
     * before the friendComment override.
     */
    public void setPropertysDB2(Cursor cursor) {
        if (cursor != null) {
            Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
            userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
            msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
            fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
            senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
            senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            receiverIdx = cursor.getLong(cursor.getColumnIndex("groupIdx"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            extra = cursor.getString(cursor.getColumnIndex("extra"));
            msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
            localPath = cursor.getString(cursor.getColumnIndex("localPath"));
            played = cursor.getInt(cursor.getColumnIndex("played"));
            chatType = cursor.getInt(cursor.getColumnIndex("chatType"));
            isGroup = 1;
            friendComment = cursor.getString(cursor.getColumnIndex("friendComment"));
            if (MyUtil.isValid(friendComment)) {
                senderName = friendComment;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR exactly, because Parcel values carry no
     * names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(Idx);
        dest.writeLong(userIdx);
        dest.writeLong(msgIdx);
        dest.writeInt(fileType);
        dest.writeLong(senderIdx);
        dest.writeString(senderName);
        dest.writeLong(receiverIdx);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeString(msgDate);
        dest.writeString(localPath);
        dest.writeInt(isGroup);
        dest.writeInt(played);
        dest.writeInt(chatType);
        dest.writeString(friendComment);
    }

    /**
     * Builds a fresh item and reads fields in the order writeToParcel wrote them; any change to
     * one side must be made on the other.
     */
    public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
        public MessageItem createFromParcel(Parcel in) {
            MessageItem details = new MessageItem();
            details.Idx = in.readLong();
            details.userIdx = in.readLong();
            details.msgIdx = in.readLong();
            details.fileType = in.readInt();
            details.senderIdx = in.readLong();
            details.senderName = in.readString();
            details.receiverIdx = in.readLong();
            details.content = in.readString();
            details.extra = in.readString();
            details.msgDate = in.readString();
            details.localPath = in.readString();
            details.isGroup = in.readInt();
            details.played = in.readInt();
            details.chatType = in.readInt();
            details.friendComment = in.readString();
            return details;
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };
}
