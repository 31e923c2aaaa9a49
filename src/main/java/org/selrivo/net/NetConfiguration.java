/*
 * Holds result codes, message codes and server endpoints as static constants, and builds resource
 * URLs by joining the resource base with paths derived from ids or file names. Every base URL is
 * built from server_url, so overriding it moves all endpoints together. The path helpers all find
 * the last dot and either insert a marker before it or replace the extension, returning an empty
 * string when no usable dot exists.
 */
package org.selrivo.net;

import org.selrivo.MyUtil;

public class NetConfiguration {
	public static final int NET_RESULT_OK = 0;
	public static final int NET_RESULT_ERROR_SERVER = 1;
	public static final int NET_RESULT_ERROR_CONTENT = 2;
	/**
	 * Timeout in milliseconds: 20 * 1000 = 20000.
	 */
	public static final long	TIMEOUT								    = 20 * 1000;
	public static final String YA_LOCK_KEY = "ya_lock_key";
	public static final String YA_SIGN = "ya_sign";
	public static final String VERSION_NAME = "version";
	/**
	 * Not final and unset here, so it reads 0 until some code assigns it.
	 */
	public static int  VERSION_VALUE;
	public static boolean DEBUGLOG = true;
	
	public static final String link_url = "https://www.shop-server.example/weixinpl/mshop/";
	public static final String redirect_url = "https://www.shop-server.example/weixinpl/common_shop/jiushop/forward.php?redirect_url=";

	/**
	 * The "wsy.server" system property is read once, at class initialization; setting it later
	 * changes neither this value nor the bases concatenated from it.
	 */
	public static final String server_url = System.getProperty("wsy.server", "http://app.shop-server.example:80/");
	public static final String server_api_baseurl = server_url + "YAChatManage/clientAPI/";
	
	public static final String server_api_url = server_url + "YAChatManage/clientAPI/";
	public static final String server_base_url = server_url + "YAChatManage/";
	public static final String server_resource = server_url + "YAChatManage/resources/";
	public static final String server_resource_url = server_url + "YAChatManage/resources/";

	public static final String EMOJI_PATH = "images/large/";
	
	public static final int PasteRefresh = 500;
	public static final int ShowActionMenu = 501;
	public static final int CloseChatWindow = 502;
	public static final int UploadChatVideoStart = 600;
	public static final int UploadChatVideoProgress = 601;
	public static final int UploadChatVideoCancel = 602;
	public static final int UploadChatVideo  = 14;

	/**
	 * targetType 0 selects the user photo; any other value selects a group image bucketed by
	 * targetID % 1000, so id 123456 gives "uploads/group456/group123456.png". When needRefresh is
	 * false the query ends in a bare "?ts=".
	 */
	public static String getPortraitURL(long targetID, int targetType, boolean needRefresh, int width, int height){
		long ts = MyUtil.getTodayTimestamp();
		if(targetType == 0){
			return (server_resource + "uploads/user/" + targetID + "/photo.png?ts=" + ((needRefresh) ? ts : "") );
		}else{
			return (server_resource + "uploads/group" + (targetID % 1000) + "/group" + targetID  + ".png?ts=" + ((needRefresh) ? ts : "") );
		}
	}
	
	public static String getImageURL(String url){
		return server_resource + url;
	}
	
	public static String getPhotoURL(String url, int width, int height){
		// Both sizes zero requests the "_raw" variant; if that helper returns "", the result is
		// just the resource base.
		if (width == 0 && height == 0)
			return server_resource + getRawImagePath(url);
		else
			return server_resource + url;
	}
	
	public static String getRawImagePath(String image_path)
	{
		if ((image_path==null) || (image_path.trim().length()==0))
			return "";

		// pos < 1 rejects both a missing dot (-1) and a leading dot (0); "a/b.png" becomes
		// "a/b_raw.png".
		int pos = image_path.lastIndexOf(".");
		if (pos < 1) {
			return "";
		} else {
			return image_path.substring(0, pos) + "_raw" + image_path.substring(pos);
		}
	}
	
	public static String getMediaURL(String url){
		return server_resource + url;
	}

	public static String getVideoThumbnailURL(String media_path, int width, int height) {
		
		String url = "";
		if ((media_path==null) || (media_path.trim().length()==0))
			return url;
		
		int pos = media_path.lastIndexOf(".");
		if (pos < 1) {
			return "";
		} else {
			// Replaces the extension, so "v/clip.mp4" becomes "v/clip.jpg" under the resource
			// base.
			String jpg_path = media_path.substring(0, pos) + ".jpg"; 
			url = server_resource + jpg_path;
		}

		return url;
	}	

	/**
	 * Same extension swap as the thumbnail URL, but without the server prefix.
	 */
	public static String getLocalVideoThumbnail(String media_path) {
		
		String jpg_path = "";
		if ((media_path==null) || (media_path.trim().length()==0))
			return jpg_path;
		
		int pos = media_path.lastIndexOf(".");
		if (pos < 1) {
			return "";
		} else {
			jpg_path = media_path.substring(0, pos) + ".jpg"; 
		}
		
		return jpg_path;
	}	
	
	public static String getAbsoluteUrl(int version, String url_path){
		String full_url = "";
		// Only version 1 yields a URL; any other version returns "".
		if (version == 1)
			full_url = server_api_url + url_path;
		
		return full_url;
	}

	public static String getLargePortraitURL(long targetID, int targetType, boolean needRefresh, int width, int height){
		long ts = MyUtil.getTodayTimestamp();
		if(targetType == 0){
			// Differs from getPortraitURL only here, pointing users at "photo_raw.png"; the group
			// branch is identical.
			return (server_resource + "uploads/user/" + targetID + "/photo_raw.png?ts=" + ((needRefresh) ? ts : "") );
		}else{
			return (server_resource + "uploads/group" + (targetID % 1000) + "/group" + targetID  + ".png?ts=" + ((needRefresh) ? ts : ""));
		}
	}	
}
