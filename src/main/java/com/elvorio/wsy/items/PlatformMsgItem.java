/*
 * Carries one platform message, filled either from a JSON object by setPropertys or from a
 * database cursor row by setPropertysDB, plus view state that neither path stores. The JSON path
 * marks the message unread and leaves Idx and localPath untouched, while the cursor path also
 * reads Idx, localPath and played from the row.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PlatformMsgItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Local row id, which only setPropertysDB assigns.
     */
    public long Idx = 0;
    public long userIdx = 0;
    public long msgIdx = 0;
    public int fileType = 0;
    public long senderIdx = 0;
    public int sendType = 0;
    public long platformIdx = 0;
    public String content = "";
    public String extra = ""; // fileType 3 时为消息标题
    public String msgDate = "";
    public String localPath = ""; // image,video,voice在手机上的存储路径
    public int played = 1; //0未读 1已读的
    public long adminIdx = 0;
    public String adminName = "";

    // not DB related
    public int beingUpload = 0; //0图片或语音或视频上传完成了,1未上传完成.
    /**
     * isPlaying, the ImageView references and arrNews are set by neither setter and keep their
     * defaults until other code changes them.
     */
    public int isPlaying = 0;
    public ImageView ivVoice = null;
    public ImageView ivOtherReadCheck = null;
    public ArrayList<PlatformNewsItem> arrNews = null;

    public PlatformMsgItem() {
    }

    /**
     * A null obj leaves the item unchanged; userIdx comes from uidx rather than from the JSON, and
     * content is read from the msgContent key.
     */
    public void setPropertys(JSONObject obj, long uidx) {
        if (obj != null) {
            userIdx = uidx;
            msgIdx = MyUtil.getLongFromObj(obj.get("msgIdx"));
            fileType = MyUtil.getIntFromObj(obj.get("fileType"));
            senderIdx = MyUtil.getLongFromObj(obj.get("senderIdx"));
            sendType = MyUtil.getIntFromObj(obj.get("sendType"));
            adminIdx = MyUtil.getLongFromObj(obj.get("adminIdx"));
            adminName = MyUtil.getStrFromObj(obj.get("adminName"));
            platformIdx = MyUtil.getLongFromObj(obj.get("platformIdx"));
            content = MyUtil.getStrFromObj(obj.get("msgContent"));
            // For fileType 3, extra takes msgTitle, and otherwise it takes the extra key; for
            // example, fileType 1 stores the JSON extra value.
            if (fileType == 3) {
                extra = MyUtil.getStrFromObj(obj.get("msgTitle"));
            } else {
                extra = MyUtil.getStrFromObj(obj.get("extra"));
            }
            msgDate = MyUtil.getStrFromObj(obj.get("msgDate"));
            // Every message taken from JSON starts unread (0), overriding the field default of 1.
            played = 0;
        }
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first; Android's
     * getColumnIndex returns -1 for a missing column, which makes the get call that follows fail.
     */
    public void setPropertysDB(Cursor cursor) {
        if (cursor != null) {
            Idx = cursor.getLong(cursor.getColumnIndex("Idx"));
            userIdx = cursor.getLong(cursor.getColumnIndex("userIdx"));
            msgIdx = cursor.getLong(cursor.getColumnIndex("msgIdx"));
            fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
            senderIdx = cursor.getLong(cursor.getColumnIndex("senderIdx"));
            sendType = cursor.getInt(cursor.getColumnIndex("sendType"));
            adminIdx = cursor.getLong(cursor.getColumnIndex("adminIdx"));
            adminName = cursor.getString(cursor.getColumnIndex("adminName"));
            content = cursor.getString(cursor.getColumnIndex("content"));
            extra = cursor.getString(cursor.getColumnIndex("extra"));
            msgDate = cursor.getString(cursor.getColumnIndex("msgDate"));
            localPath = cursor.getString(cursor.getColumnIndex("localPath"));
            played = cursor.getInt(cursor.getColumnIndex("played"));
        }
    }
}
