/*
 * Holds one comment on a post, parsed from a fastjson object, where a valid friend remark replaces
 * the raw user name and the raw target user name.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import org.selrivo.MyUtil;

public class PinglunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long actionIdx; // 朋友圈ID
    public String content = "";
    public long logIdx;
    public long toUserIdx;
    public String toUserName = "";
    public int type;
    public long userIdx;
    public String userName = "";
    public long logDate; // 发布时间
    public boolean isOk = true;
    public String friendComment = "";
    public String toFriendComment = "";

    public PinglunInfo() {
    }

    /**
     * A null jObj throws on the first read inside the try, so the constructor ends with isOk false
     * instead of passing the exception on.
     */
    public PinglunInfo(JSONObject jObj) {
        try {
            actionIdx = jObj.getLongValue("actionIdx");
            content = jObj.getString("content");
            logIdx = jObj.getLongValue("logIdx");
            toUserIdx = jObj.getLongValue("toUserIdx");
            toUserName = jObj.getString("toUserName");
            type = jObj.getIntValue("type");
            userIdx = jObj.getLongValue("userIdx");
            userName = jObj.getString("userName") == null ? "" : jObj.getString("userName");
            logDate = jObj.getLongValue("logDate");
            friendComment = MyUtil.getStrFromObj(jObj.get("friendComment"));
            // When MyUtil.isValid accepts the remark, it overwrites userName; for example,
            // userName "a" with friendComment "b" ends as "b".
            if(MyUtil.isValid(friendComment)){
                userName = friendComment;
            }

            // The remark for the target user is read from the key toUesrFriendComment exactly as
            // spelled and, when valid, overwrites toUserName in the same way.
            toFriendComment = MyUtil.getStrFromObj(jObj.get("toUesrFriendComment"));
            if(MyUtil.isValid(toFriendComment)){
                toUserName = toFriendComment;
            }
        } catch (Exception e) {
            isOk = false;
        }
    }
}
