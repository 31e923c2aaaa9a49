/*
 * Holds one feed post parsed from a fastjson object, together with its like users and its
 * comments, and reports parse failures through isOk instead of throwing. The JSON constructor
 * fills the scalar fields first, then derives arrImg from imagePath, then builds the ZanInfo and
 * PinglunInfo children, keeping only children whose own isOk is true.
 */
package com.elvorio.wsy.items;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PengyouqunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long actionIdx; // 朋友圈ID
    public int actionType;
    public String content = "";
    public String hint = "";
    public String imagePath = "";
    public int isLike;
    public int likeCount;
    public String linkUrl = "";
    public long logDate; // 发布时间
    public long platformIdx;
    public int reviewCount;
    public int status;
    public String title = "";
    public long userIdx; // 发布朋友圈的用户ID
    public String userName = "";
    public String userSign = "";
    public ArrayList<String> arrImg = new ArrayList<String>();
    public ArrayList<ZanInfo> arrZan = new ArrayList<ZanInfo>();
    public ArrayList<PinglunInfo> arrPinglun = new ArrayList<PinglunInfo>();
    /**
     * Cleared by the JSON constructor when it gets null input or hits any exception while parsing.
     */
    public boolean isOk = true;
    public String friendComment = "";

    public PengyouqunInfo() {
    }

    /**
     * fastjson's getLongValue and getIntValue yield 0 for absent keys, while getString yields
     * null, so a missing text key replaces the empty-string default with null.
     */
    public PengyouqunInfo(JSONObject jObj) {
        if (jObj == null) {
            isOk = false;
        } else {
            try {
                actionIdx = jObj.getLongValue("actionIdx");
                actionType = jObj.getIntValue("actionType");
                content = jObj.getString("content");
                hint = jObj.getString("hint");
                imagePath = jObj.getString("imagePath");
                isLike = jObj.getIntValue("isLike");
                likeCount = jObj.getIntValue("likeCount");
                linkUrl = jObj.getString("linkUrl");
                logDate = jObj.getLongValue("logDate");
                platformIdx = jObj.getLongValue("platformIdx");
                reviewCount = jObj.getIntValue("reviewCount");
                title = jObj.getString("title");
                userIdx = jObj.getLongValue("userIdx");
                userName = jObj.getString("userName");
                userSign = jObj.getString("userSign");

                // This runs after imagePath is assigned, because the image list is derived from
                // that string.
                arrImg = Utils.getStringArrayFromStr(imagePath);

                // Each zanUsers entry is parsed on its own and dropped if its isOk is false, so
                // one bad entry does not fail the whole post.
                if (jObj.containsKey("zanUsers")) {
                    JSONArray jArrZan = jObj.getJSONArray("zanUsers");
                    for (int i = 0; i < jArrZan.size(); i++) {
                        ZanInfo zanInfo = new ZanInfo(jArrZan.getJSONObject(i));
                        if (zanInfo.isOk) {
                            arrZan.add(zanInfo);
                        }
                    }
                }

                if (jObj.containsKey("reviewList")) {
                    JSONArray jArrPinglun = jObj.getJSONArray("reviewList");
                    for (int i = 0; i < jArrPinglun.size(); i++) {
                        // PinglunInfo does not check for null, so a null array element throws
                        // inside its own try and comes back with isOk false, which drops it here.
                        PinglunInfo pinglunInfo = new PinglunInfo(jArrPinglun.getJSONObject(i));
                        if (pinglunInfo.isOk) {
                            arrPinglun.add(pinglunInfo);
                        }
                    }
                }
                friendComment = MyUtil.getStrFromObj(jObj.get("friendComment"));
            } catch (Exception e) {
                // Fields assigned before the exception keep their values, and only isOk shows that
                // the object is incomplete.
                isOk = false;
            }
        }
    }
}
