/*
 * Static helpers that keep app settings in one private SharedPreferences file named
 * "preference_wsy" and build server URLs for images, crops and QR checks. Each setter writes one
 * fixed key and commits it synchronously, and its getter reads the same key back, falling back to
 * a default (0, false, "", "{}" or "zh") when nothing was stored. The URL builders put
 * NetConfiguration.server_resource or server_api_url in front of a path, and several of them
 * append MyUtil.getTodayTimestamp() so the URL text changes whenever that value changes.
 * initStorage creates the cache and temp folders, and getGonggaoFilePath names files inside the
 * temp folder.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.selrivo.MyUtil;

/**
 * Holds no fields and every method is static, so all shared state lives in the preferences file or
 * on the server.
 */
public class UtilsMe {
	
	
	// 初始化存储
	public static void initStorage() {
		// 缓存目录不存在
		File dir = new File(GlobalConst.CACHE_DIR);
		// mkdir creates only the last folder of the path, so the parent of each configured folder
		// must already exist for it to succeed.
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		// 临时目录不存在
		File dir_temp = new File(GlobalConst.DIR_TEMP);
		if (!dir_temp.exists()) {
			dir_temp.mkdir();
		}
		
	}

	public static void setScreenW(Context context, int nW) {
		// The same private preferences file is opened by every accessor in this class, so all
		// their keys share one namespace.
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("my_screen_w_", nW);
		// commit writes to disk before it returns, so a getter called right afterwards sees the
		// new value; the boolean it returns is ignored.
		editor.commit();
	}
	
	public static int getScreenW(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// A result of 0 means no width has been stored yet.
		int nScreenW = _pref.getInt("my_screen_w_", 0);
		return nScreenW;
	}
	
	public static void setScreenH(Context context, int nH) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("my_screen_h_", nH);
		editor.commit();
	}
	
	public static int getScreenH(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// As with the width, a result of 0 means no height has been stored.
		int nScreenH = _pref.getInt("my_screen_h_", 0);
		return nScreenH;
	}
	
	// 获得性别值
	public static String getSex(Context context, int nType) {
		// Only codes 0 and 1 map to string resources; any other code yields an empty string.
		if (nType == 0) return context.getResources().getString(R.string.label_nv);
		else if (nType == 1) return context.getResources().getString(R.string.label_nan);
		
		return "";
	}
	
	// 获得婚姻状态
	public static String getMarryState(Context context, int nType) {
		// Code 0 and every value outside 0 to 2 share the same resource.
		if (nType == 0) return context.getResources().getString(R.string.label_baomi);
		else if (nType == 1) return context.getResources().getString(R.string.label_danshen);
		else if (nType == 2) return context.getResources().getString(R.string.label_yihun);
		else return context.getResources().getString(R.string.label_baomi);
	}
	
	// 设置 免提模式 禁用用户
	public static void setMiantimoshiYonghu(Context context, long m_lIdx, boolean bAdd) {
		// The list is kept as a JSON array string; on add, an id that is already present returns
		// early, so repeated adds never duplicate it. For example, with "[5,9]" stored, adding 9
		// writes nothing, adding 7 stores "[5,9,7]", and removing 5 stores "[9]".
		try {
			SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
					Context.MODE_PRIVATE);
			
			// 禁用的用户名单
			String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");
			// A missing key parses as an empty array; a stored value that fails to parse or is not
			// an array jumps to the catch, and nothing is written.
			JSONArray jArrUser = (JSONArray)JSONArray.parse(strJsonUserList);
	
			if (bAdd) {
				// 检查 0, jArrUser.size()
				for (int i = 0; i < jArrUser.size(); i++) {
					// getLongValue compares by numeric value, so ids that fastjson parsed back as
					// Integer still match the long argument.
					if (m_lIdx == jArrUser.getLongValue(i)) {
						return;
					}
				}
				
				jArrUser.add(m_lIdx);
			} else {
				// 检查 0, jArrUser.size()
				for (int i = 0; i < jArrUser.size(); i++) {
					if (m_lIdx == jArrUser.getLongValue(i)) {
						// Only the first match is removed, and the loop stops because removal
						// shifts the later indexes.
						jArrUser.remove(i);
						break;
					}
				}
			}
			
			// On removal the list is written back even when the id was absent, which leaves its
			// contents unchanged.
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("_miantiimoshi_user_list", jArrUser.toJSONString());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 根据 用户idx ，获得是否设置了 免提为 false
	public static boolean isSetMiantiFalseByUserIdx(Context context, long m_lIdx) {
		// Returns true only when the id is in the stored list; a missing key or a parse failure
		// gives false.
		try {
			SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
					Context.MODE_PRIVATE);
			
			// 禁用的用户名单
			String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");
			JSONArray jArrUser = (JSONArray)JSONArray.parse(strJsonUserList);
			
			// 检查 0, jArrUser.size()
			for (int i = 0; i < jArrUser.size(); i++) {
				if (m_lIdx == jArrUser.getLongValue(i)) {
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	// 获得完整的 文件地址
	public static String getImgUrl(String strFile) {
		if (strFile.indexOf("http://") < 0 && strFile.indexOf("https://") < 0) {
			return String.format("%s%s", org.selrivo.net.NetConfiguration.server_resource, strFile);
		} else {
			return strFile;
		}
	}
	
	// 获得裁剪路径
	public static String getImgCrop(String strImgUrl, int nW, int nH) {
		// A crop request is built only when both sizes are non-zero; for example ("x.png", 750,
		// 410) gives server_api_url + "getCropImage?url=x.png&w=750&h=410", while a 0 in either
		// size returns the input unchanged.
		if (nW != 0 && nH != 0) {
			return String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, nW, nH);
		}
		
		return strImgUrl;
	}
	public static String getImgCrop(String strImgUrl, int nType) {
		// Only the codes 50, 80, 100, 150 and 200 produce a square crop of that side length; any
		// other code returns the URL unchanged.
		if (nType == 100) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, 100, 100);
		} else if (nType == 150) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, 150, 150);
		} else if (nType == 200) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, 200, 200);
		} else if (nType == 50) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, 50, 50);
		} else if (nType == 80) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", 
					org.selrivo.net.NetConfiguration.server_api_url + "getCropImage", strImgUrl, 80, 80);
		}
		return strImgUrl;
	}
	
	// 是否登陆
	public static boolean isLogin(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		// Defaults to false when the flag has never been set.
		return _pref.getBoolean("user_is_login", false);
	}
	// 设置是否登陆
	public static void setIsLogin(Context context, boolean bFlag) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean("user_is_login", bFlag);
		editor.commit();
	}
	
	// 设置、读取(平台消息)信息总数
	public static int getPinTaiMsgCount(Context context, long userId) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// The user id is appended to the key, so each user gets a separate counter; userId 12
		// reads "pingtai_msg_count12", with 0 when unset.
		int nCount = _pref.getInt("pingtai_msg_count"+userId, 0);
		return nCount;
	}
	public static void setPinTaiMsgCount(Context context, long userId, int nCount) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("pingtai_msg_count"+userId, nCount);
		editor.commit();
	}
	
	// 设置、读取(平台消息)信息内容
	public static String getPinTaiMsgContent(Context context, long userId) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Keyed per user the same way, and defaults to an empty string.
		String strCount = _pref.getString("pingtai_msg_content"+userId, "");
		return strCount;
	}
	public static void setPinTaiMsgContent(Context context, long userId, String strContent) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("pingtai_msg_content"+userId, strContent);
		editor.commit();
	}
	
	// 根据用户 id 获得头像
	public static String getUserImg(long lUserIdx, boolean bRefresh) {
		String strUserImg;
		// With bRefresh the day timestamp is added as a ts query value. For example, user 7
		// without refresh gives server_resource + "uploads/user/7/photo.png".
		if (bRefresh) {
			long lTsToday = MyUtil.getTodayTimestamp();
			strUserImg = String.format("%suploads/user/%s/photo.png?ts=%s", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"", lTsToday+"");
		} else {
			strUserImg = String.format("%suploads/user/%s/photo.png", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"");
		}
		
		return strUserImg;
	}
	// 根据管理员 id 获得头像
	public static String getAdminImg(long lAdminIdx, boolean bRefresh) {
		String strAdminImg;
		// Same scheme as the user photo, but under the manager folder with portrait.jpg.
		if (bRefresh) {
			long lTsToday = MyUtil.getTodayTimestamp();
			strAdminImg = String.format("%suploads/manager/%s/portrait.jpg?ts=%s", 
					org.selrivo.net.NetConfiguration.server_resource, lAdminIdx+"", lTsToday+"");
		} else {
			strAdminImg = String.format("%suploads/manager/%s/portrait.jpg", 
					org.selrivo.net.NetConfiguration.server_resource, lAdminIdx+"");
		}
		
		return strAdminImg;
	}
	
	// 根据用户 id 获取原始头像
	public static String getUserImgRaw(long lUserIdx, boolean bRefresh) {
		String strUserImg;
		// Same scheme as getUserImg, pointing at photo_raw.png instead of photo.png.
		if (bRefresh) {
			long lTsToday = MyUtil.getTodayTimestamp();
			strUserImg = String.format("%suploads/user/%s/photo_raw.png?ts=%s", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"", lTsToday+"");
		} else {
			strUserImg = String.format("%suploads/user/%s/photo_raw.png", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"");
		}
		
		return strUserImg;
	}
	
	// 获得个人图片banner
	public static String getUserBannerURL(long lUserIdx, String strFilename) {
		// A filename that already holds an http or https address is returned as is; otherwise it
		// is placed in the user's portrait folder.
		if (strFilename.indexOf("http://") < 0 && strFilename.indexOf("https://") < 0) {
			return String.format("%suploads/user/%s/portrait/%s", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"", strFilename);
		}
		
		return strFilename;
	}
	// 获取用户信息banner裁剪
	public static String getUserBannerCrop(long lUserIdx, String strFilename) {
		// 获得个人图片banner
		String strBannerUrl = UtilsMe.getUserBannerURL(lUserIdx, strFilename);
		// 获取用户信息banner裁剪
		strBannerUrl = UtilsMe.getImgCrop(strBannerUrl, 750, 410);
		
		return strBannerUrl;
	}
	
	// 获得朋友圈头部 banner Url
	public static String getUserPengyouquanBannerUrl(long lUserIdx, boolean bRefresh) {
		String strUserImg;
		// Same timestamp scheme, pointing at photo_action.png.
		if (bRefresh) {
			long lTsToday = MyUtil.getTodayTimestamp();
			strUserImg = String.format("%suploads/user/%s/photo_action.png?ts=%s", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"", lTsToday+"");
		} else {
			strUserImg = String.format("%suploads/user/%s/photo_action.png", 
					org.selrivo.net.NetConfiguration.server_resource, lUserIdx+"");
		}
		
		return strUserImg;		
	}
	
	// 根据群组 id 获得头像
	public static String getGroupImg(long lGroupIdx, int nType, boolean bRefresh) {
		String strUserImg;
		if (bRefresh) {
			long lTsToday = MyUtil.getTodayTimestamp();
			// nType becomes part of the folder name, so group 3 with type 2 gives server_resource
			// + "uploads/group2/group3.png".
			strUserImg = String.format("%suploads/group%d/group%s.png?ts=%s", 
					org.selrivo.net.NetConfiguration.server_resource, nType, lGroupIdx+"", lTsToday+"");
		} else {
			strUserImg = String.format("%suploads/group%d/group%s.png", 
					org.selrivo.net.NetConfiguration.server_resource, nType, lGroupIdx+"");
		}
		
		return strUserImg;
	}
	
	// 获得二维码扫描路径
	public static String getQrcodeUrl(int nKind, long lIdx) {
		// platformId is fixed; kind 1 with idx 5 gives server_api_url +
		// "checkQRCodeUrl?platformId=41&kind=1&idx=5".
		return String.format("%scheckQRCodeUrl?platformId=%s&kind=%d&idx=%s", 
				org.selrivo.net.NetConfiguration.server_api_url, "41", nKind, lIdx+"");
	}
	
	// 设置、读取平台管理员 id
	public static void setPingtaiAdminIdx(Context context, long lIdx) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putLong("pingtai_admin_idx", lIdx);
		editor.commit();
	}
	public static long getPingtaiAdminIdx(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Returns 0 when no admin id has been stored.
		long nPingtaiAdminIdx = _pref.getLong("pingtai_admin_idx", 0);
		return nPingtaiAdminIdx;
	}
	
	// 设置、读取平台老管理员 id
	public static void setPingtaiOldAdminIdx(Context context, long lIdx) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putLong("pingtai_old_admin_idx", lIdx);
		editor.commit();
	}
	public static long getPingtaiOldAdminIdx(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Reads a separate key from the current admin id, so both values can be held at the same
		// time.
		long nPingtaiAdminIdx = _pref.getLong("pingtai_old_admin_idx", 0);
		return nPingtaiAdminIdx;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 保存、读取 Tab 配置信息
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public static void setTabInfoJObj(Context context, String strInfo) {
		// A null argument is ignored and the previous value stays; the other string setters pass
		// null to putString, which removes the key, so their getters fall back to the default.
		if (strInfo != null) {
			SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("tab_info_jsonobj_info", strInfo);
			editor.commit();
		}
	}	
	public static String getTabInfoJObj(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		return _pref.getString("tab_info_jsonobj_info", "{}");
	}
	
	// 保存、读取 公告 json 信息
	public static void setGonggaoInfoJArr(Context context, String strInfo) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("gonggao_info_json_info", strInfo);
		editor.commit();
	}	
	public static String getGonggaoInfoJArr(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Defaults to "{}", which getGonggaoImgUrl treats as no announcement.
		return _pref.getString("gonggao_info_json_info", "{}");
	}
	
	// 获得 公告 图片地址
	public static String getGonggaoImgUrl(Context context) {
		String strFileUrl = "";
		
		try {
			// An empty or "{}" value yields "". Otherwise the value is parsed as a JSON object and
			// its filePath is resolved through getImgUrl.
			String strJsonInfo = getGonggaoInfoJArr(context);
			if (strJsonInfo.equals("") || strJsonInfo.equals("{}")) {
				strFileUrl = "";
			} else {
				JSONObject jObj = JSONObject.parseObject(strJsonInfo);
				// If the parse fails, the result stays "". If filePath is missing, this returns
				// null, getImgUrl then throws, and the catch returns that null.
				strFileUrl = jObj.getString("filePath");
				
				// 生成完整路径
				strFileUrl = getImgUrl(strFileUrl);
			}
		} catch (Exception e) {
		}
		
		return strFileUrl;
	}
	
	// 获得 公告 图片本地路径
	public static String getGonggaoFilePath(boolean bLoading) {
		if (bLoading) {
			// The name is appended to DIR_TEMP with no separator added, so DIR_TEMP must end with
			// one for the file to land inside that folder.
			return String.format("%s%s", GlobalConst.DIR_TEMP, "gonggao_loading.jpg");
		} else {
			return String.format("%s%s", GlobalConst.DIR_TEMP, "gonggao.jpg");
		}
	}
	
	// 保存、读取 屏蔽菜单的信息
	public static void setBlockMenu(Context context, String strInfo) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("block_menu_info_json_info", strInfo);
		editor.commit();
	}	
	public static String getBlockMenu(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Defaults to "{}", the same default as the other JSON-valued settings.
		return _pref.getString("block_menu_info_json_info", "{}");
	}
	
	
	// 保存、读取APP静态数据
	public static void setAppData(Context context, String strInfo) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("appdata_json_info", strInfo);
		editor.commit();
	}	
	public static String getAppData(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Unlike the other JSON settings, this one defaults to an empty string.
		return _pref.getString("appdata_json_info", "");
	}
	
	// 判断网址是否含有屏蔽菜单的某一项
	public static boolean isBlockUrl(Context context, String url) {
		try {
			String strBlockMenu = getBlockMenu(context);
			// The stored value is read as ';'-separated fragments, and a URL is blocked when it
			// contains any trimmed fragment. With nothing stored, the single fragment "{}" is
			// checked. An entry that trims to empty, such as the middle one in "a; ;b", matches
			// every URL. A null url ends in the catch and returns false.
			String strList[] = strBlockMenu.split(";");
			for (int i = 0; i < strList.length; i++) {
				if (url.contains(strList[i].trim())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	// 设置、读取 新朋友 未读数
	public static void setXinpengyouBadge(Context context, int nCnt) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("xinpengyou_badge_cnt", nCnt);
		editor.commit();
	}
	public static int getXinpengyouBadge(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Badge counts default to 0 when never set.
		return _pref.getInt("xinpengyou_badge_cnt", 0);
	}
	
	// 设置、读取 朋友圈 未读数
	public static void setPengyouquanBadge(Context context, int nCnt) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("pengyouquan_badge_cnt", nCnt);
		editor.commit();
	}
	public static int getPengyouquanBadge(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Same default of 0 as the other badge counters.
		return _pref.getInt("pengyouquan_badge_cnt", 0);
	}
	
	// 设置、读取 发现 未读数
	public static void setFaxianBadge(Context context, int nCnt) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt("faxian_badge_cnt", nCnt);
		editor.commit();
	}
	public static int getFaxianBadge(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Same default of 0 as the other badge counters.
		return _pref.getInt("faxian_badge_cnt", 0);
	}
	
	// 设置、读取 语言
	public static void setLanguage(Context context, String strInfo) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("_app_language", strInfo);
		editor.commit();
	}	
	public static String getLanguage(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Defaults to "zh" when no language has been chosen.
		return _pref.getString("_app_language", "zh");
	}
	
	// 设置、读取 首页 url
	public static void setSouyePageUrl(Context context, String strInfo) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString("souye_page_url", strInfo);
		editor.commit();
	}
	public static String getSouyePageUrl(Context context) {
		SharedPreferences _pref = context.getSharedPreferences("preference_wsy", 
				Context.MODE_PRIVATE);
		// Defaults to an empty string when no home page URL has been stored.
		return _pref.getString("souye_page_url", "");
	}
	
	
}
