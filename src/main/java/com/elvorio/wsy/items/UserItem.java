/*
 * Holds a user's account and profile data, filled either from an org.json object sent by the
 * server or from the current row of a local database cursor. The data is read or changed through
 * plain getters and setters. Both loaders end by copying the phone number into userName when the
 * name fails MyUtil.isValid, so callers can show userName directly. recycle returns the instance
 * to near-default values so it can be reused for another user.
 */
package com.elvorio.wsy.items;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;

public class UserItem {

	/**
	 * The birthday accessors sit above the field list but work like the others, a plain read and
	 * write of a long.
	 */
	public long getUserBirthday() {
		return userBirthday;
	}

	public void setUserBirthday(long userBirthday) {
		this.userBirthday = userBirthday;
	}

	/**
	 * userIdx and third_userIdx are long while oldUserIdx, parentIdx and platformIdx are int. The
	 * JSON loader reads them with getLongFromObj and getIntFromObj to match, so changing a type
	 * means changing the loader call as well.
	 */
	private long userIdx = 0;// 唯一idx
	/**
	 * noFriendIdx and noGroupIdx are kept as single strings exactly as received or stored; nothing
	 * here splits or checks them.
	 */
	private String noFriendIdx = "";// 不让他看到我的朋友圈人的idx列表
	private String userAddress = "";// 地址
	/**
	 * The JSON loader fills this from key parentPhone, but the cursor loader reads it from column
	 * userCode.
	 */
	private String parentPhone = "";// 注册者电话
	/**
	 * Both loaders overwrite this with userPhone when MyUtil.isValid rejects it, so it may hold a
	 * phone number rather than a name.
	 */
	private String userName = "";// 名字
	private String userPhone = "";// 电话
	/**
	 * Only the cursor loader and setUserPassword fill this; setPropertys has no key for it, so a
	 * JSON-loaded user keeps whatever value was there before.
	 */
	private String userPassword = "";// 密码
	private String userSign = "";// 签名user标记
	private String userToken = "";// token标记
	/**
	 * recycle sets this to 1, not the 0 a new instance starts with.
	 */
	private int security = 0;
	/**
	 * The getters and setters for this flag and isAddFriend drop the is prefix (getShowAction,
	 * getAddFriend). The JSON and database names keep it.
	 */
	private int isShowAction = 0;// 是否显示动态
	private int isAddFriend = 0;// 是否允许添加为好友
	private String weixin = "";// 微信号
	private String weixinQR = "";// 微信号二维码
	private long third_userIdx = 0;// 微信绑定的userIdx
	private String third_weixin_openid = "";// 第三方链接唯一标识
	private int userSex = 0;// 详细资料-性别
	private int userState = 0;// 详细资料-身份
	private String userImages = "";// 详细资料-背景图
	private int marryState = 0;// 详细资料-婚姻状态
	private String sendSay = "";// 详细资料-宣言
	private String comefrom = "";// 详细资料-家乡
	private String industryIdx = "";// 详细资料-行业idx
	private String industryName = "";// 详细资料-行业名称
	private String constellationIdx = "";// 详细资料-星座idx
	private String constellationName = "";// 详细资料-星座名称
	/**
	 * Both times are longs taken as they are from JSON or the database, with no unit conversion
	 * here.
	 */
	private long lastLoginTime = 0;// 最后请求时间
	private long loginTime = 0;// 最后登录时间
	private String noGroupIdx = "";// 不可以看到我的动态圈的班级idx列表
	private int oldUserIdx = 0;// 旧的userIdx
	private int parentIdx = 0;// 分享人
	private String pinyin = "";// 姓名拼音
	private int platformIdx = 0;// 所属platform
	private long userBirthday = 0;// 生日
	private String qrcode = "";// 二维码的链接地址
	
	public long getUserIdx() {
		return userIdx;
	}

	public void setUserIdx(long userIdx) {
		this.userIdx = userIdx;
	}

	public String getNoFriendIdx() {
		return noFriendIdx;
	}

	public void setNoFriendIdx(String noFriendIdx) {
		this.noFriendIdx = noFriendIdx;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public String getParentPhone() {
		return parentPhone;
	}

	public void setParentPhone(String parentPhone) {
		this.parentPhone = parentPhone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserSign() {
		return userSign;
	}

	public void setUserSign(String userSign) {
		this.userSign = userSign;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getShowAction() {
		return isShowAction;
	}

	public void setShowAction(int shoAction) {
		this.isShowAction = shoAction;
	}

	public int getAddFriend() {
		return isAddFriend;
	}

	public void setAddFriend(int addFriend) {
		this.isAddFriend = addFriend;
	}

	public String getWeixin() {
		return weixin;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public String getWeixinQR() {
		return weixinQR;
	}

	public void setWeixinQR(String weixinQR) {
		this.weixinQR = weixinQR;
	}

	public long getThird_userIdx() {
		return third_userIdx;
	}

	public void setThird_userIdx(long third_userIdx) {
		this.third_userIdx = third_userIdx;
	}

	public String getThird_weixin_openid() {
		return third_weixin_openid;
	}

	public void setThird_weixin_openid(String third_weixin_openid) {
		this.third_weixin_openid = third_weixin_openid;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public int getUserState() {
		return userState;
	}

	public void setUserState(int userState) {
		this.userState = userState;
	}

	public String getUserImages() {
		return userImages;
	}

	public void setUserImages(String userImages) {
		this.userImages = userImages;
	}

	public int getMarryState() {
		return marryState;
	}

	public void setMarryState(int marryState) {
		this.marryState = marryState;
	}

	public String getSendSay() {
		return sendSay;
	}

	public void setSendSay(String sendSay) {
		this.sendSay = sendSay;
	}

	public String getComefrom() {
		return comefrom;
	}

	public void setComefrom(String comefrom) {
		this.comefrom = comefrom;
	}

	public String getIndustryIdx() {
		return industryIdx;
	}

	public void setIndustryIdx(String industryIdx) {
		this.industryIdx = industryIdx;
	}

	public String getIndustryName() {
		return industryName;
	}

	public void setIndustryName(String industryName) {
		this.industryName = industryName;
	}

	public String getConstellationIdx() {
		return constellationIdx;
	}

	public void setConstellationIdx(String constellationIdx) {
		this.constellationIdx = constellationIdx;
	}

	public String getConstellationName() {
		return constellationName;
	}

	public void setConstellationName(String constellationName) {
		this.constellationName = constellationName;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public String getNoGroupIdx() {
		return noGroupIdx;
	}

	public void setNoGroupIdx(String noGroupIdx) {
		this.noGroupIdx = noGroupIdx;
	}

	public int getOldUserIdx() {
		return oldUserIdx;
	}

	public void setOldUserIdx(int oldUserIdx) {
		this.oldUserIdx = oldUserIdx;
	}

	public int getParentIdx() {
		return parentIdx;
	}

	public void setParentIdx(int parentIdx) {
		this.parentIdx = parentIdx;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getPlatformIdx() {
		return platformIdx;
	}

	public void setPlatformIdx(int platformIdx) {
		this.platformIdx = platformIdx;
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

	/**
	 * Reads keys in a fixed order inside one try. org.json get throws JSONException on the first
	 * missing key, which skips every later assignment but keeps the earlier ones. The name
	 * fallback after the catch still runs. A null obj changes nothing.
	 */
	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			try {
				// Strings up to userImages go through getStringFromObj and those from sendSay on
				// through getStrFromObj. Keep each field on the helper it uses now, since their
				// handling of odd values is defined in MyUtil.
				setUserIdx(MyUtil.getLongFromObj(obj.get("userIdx")));
				setNoFriendIdx(MyUtil.getStringFromObj(obj.get("noFriendIdx")));
				setUserAddress(MyUtil.getStringFromObj(obj.get("userAddress")));
				setParentPhone(MyUtil.getStringFromObj(obj.get("parentPhone")));
				setUserName(MyUtil.getStringFromObj(obj.get("userName")));
				setUserPhone(MyUtil.getStringFromObj(obj.get("userPhone")));
				setUserSign(MyUtil.getStringFromObj(obj.get("userSign")));
				setUserToken(MyUtil.getStringFromObj(obj.get("userToken")));
				setSecurity(MyUtil.getIntFromObj(obj.get("security")));
				setShowAction(MyUtil.getIntFromObj(obj.get("isShowAction")));
				setAddFriend(MyUtil.getIntFromObj(obj.get("isAddFriend")));
				setWeixin(MyUtil.getStringFromObj(obj.get("weixin")));
				setWeixinQR(MyUtil.getStringFromObj(obj.get("weixinQR")));
				setThird_userIdx(MyUtil.getLongFromObj(obj.get("third_userIdx")));
				setThird_weixin_openid(MyUtil.getStringFromObj(obj.get("third_weixin_openid")));
				setUserSex(MyUtil.getIntFromObj(obj.get("userSex")));
				setUserState(MyUtil.getIntFromObj(obj.get("userState")));
				setUserImages(MyUtil.getStringFromObj(obj.get("userImages")));
				setMarryState(MyUtil.getIntFromObj(obj.get("marryState")));
				setSendSay(MyUtil.getStrFromObj(obj.get("sendSay")));
				setComefrom(MyUtil.getStrFromObj(obj.get("comefrom")));
				setIndustryIdx(MyUtil.getStrFromObj(obj.get("industryIdx")));
				setIndustryName(MyUtil.getStrFromObj(obj.get("industryName")));
				setConstellationIdx(MyUtil.getStrFromObj(obj.get("constellationIdx")));
				setConstellationName(MyUtil.getStrFromObj(obj.get("constellationName")));
				setLastLoginTime(MyUtil.getLongFromObj(obj.get("lastLoginTime")));
				setLoginTime(MyUtil.getLongFromObj(obj.get("loginTime")));
				setNoGroupIdx(MyUtil.getStrFromObj(obj.get("noGroupIdx")));
				setOldUserIdx(MyUtil.getIntFromObj(obj.get("oldUserIdx")));
				setParentIdx(MyUtil.getIntFromObj(obj.get("parentIdx")));
				setPinyin(MyUtil.getStrFromObj(obj.get("pinyin")));
				setPlatformIdx(MyUtil.getIntFromObj(obj.get("platformIdx")));
				setUserBirthday(MyUtil.getLongFromObj(obj.get("userBirthday")));
				setQrcode(MyUtil.getStrFromObj(obj.get("qrcode")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Sits outside the try so the fallback applies even after a missing key aborted the
			// reads, using whatever userPhone held at that point.
			if (!MyUtil.isValid(userName)) {
				userName = userPhone;
			}
		}
	}

	/**
	 * The cursor must already be on a row. Unlike the JSON path, this fills userPassword and every
	 * other field from its column in one pass.
	 */
	public void setPropertysDB(Cursor cur) {
		if (cur != null) {
			userIdx = cur.getLong(cur.getColumnIndex("userIdx"));
			userName = cur.getString(cur.getColumnIndex("userName"));
			userPhone = cur.getString(cur.getColumnIndex("userPhone"));
			userSign = cur.getString(cur.getColumnIndex("userSign"));
			userToken = cur.getString(cur.getColumnIndex("userToken"));

			noFriendIdx = cur.getString(cur.getColumnIndex("noFriendIdx"));
			userAddress = cur.getString(cur.getColumnIndex("userAddress"));
			userPassword = cur.getString(cur.getColumnIndex("userPassword"));
			// The column is userCode, not parentPhone, so the table schema and the JSON keys
			// differ here.
			parentPhone = cur.getString(cur.getColumnIndex("userCode"));
			security = cur.getInt(cur.getColumnIndex("security"));
			isShowAction = cur.getInt(cur.getColumnIndex("isShowAction"));
			isAddFriend = cur.getInt(cur.getColumnIndex("isAddFriend"));
			weixin = cur.getString(cur.getColumnIndex("weixin"));
			weixinQR = cur.getString(cur.getColumnIndex("weixinQR"));
			third_userIdx = cur.getLong(cur.getColumnIndex("third_userIdx"));
			third_weixin_openid = cur.getString(cur.getColumnIndex("third_weixin_openid"));
			userSex = cur.getInt(cur.getColumnIndex("userSex"));
			userState = cur.getInt(cur.getColumnIndex("userState"));
			userImages = cur.getString(cur.getColumnIndex("userImages"));
			// The birthday is read here between userImages and marryState, but the JSON loader
			// reads it near the end. The order does not matter because each read is independent.
			userBirthday = cur.getLong(cur.getColumnIndex("userBirthday"));
			marryState = cur.getInt(cur.getColumnIndex("marryState"));
			sendSay = cur.getString(cur.getColumnIndex("sendSay"));
			comefrom = cur.getString(cur.getColumnIndex("comefrom"));
			industryIdx = cur.getString(cur.getColumnIndex("industryIdx"));
			industryName = cur.getString(cur.getColumnIndex("industryName"));
			constellationIdx = cur.getString(cur.getColumnIndex("constellationIdx"));
			constellationName = cur.getString(cur.getColumnIndex("constellationName"));
			lastLoginTime = cur.getLong(cur.getColumnIndex("lastLoginTime"));
			loginTime = cur.getLong(cur.getColumnIndex("loginTime"));

			noGroupIdx = cur.getString(cur.getColumnIndex("noGroupIdx"));
			oldUserIdx = cur.getInt(cur.getColumnIndex("oldUserIdx"));
			parentIdx = cur.getInt(cur.getColumnIndex("parentIdx"));
			pinyin = cur.getString(cur.getColumnIndex("pinyin"));
			platformIdx = cur.getInt(cur.getColumnIndex("platformIdx"));
			qrcode = cur.getString(cur.getColumnIndex("qrcode"));

			// The same fallback as the JSON loader, so userName is set by the same rule whichever
			// source filled the object.
			if (!MyUtil.isValid(userName)) {
				userName = userPhone;
			}
		}
	}

	/**
	 * Clears the instance for reuse. userPhone is the one field not reset here, and security
	 * becomes 1 rather than 0.
	 */
	public void recycle() {
		userIdx = 0;
		noFriendIdx = "";
		userAddress = "";
		parentPhone = "";
		userName = "";
		userSign = "";
		userToken = "";
		weixin = "";
		weixinQR = "";
		// Other int flags return to 0 but security returns to 1, so a recycled object differs from
		// a freshly built one in this field.
		security = 1;
		isShowAction = 0;
		isAddFriend = 0;
		userPassword = "";
		third_userIdx = 0;
		third_weixin_openid = "";
		userSex = 0;
		userState = 0;
		userImages = "";
		marryState = 0;
		sendSay = "";
		comefrom = "";
		industryIdx = "";
		industryName = "";
		constellationIdx = "";
		constellationName = "";
		lastLoginTime = 0;
		loginTime = 0;
		noGroupIdx = "";
		oldUserIdx = 0;
		parentIdx = 0;
		pinyin = "";
		platformIdx = 0;
		userBirthday = 0;
		qrcode = "";
	}

}
