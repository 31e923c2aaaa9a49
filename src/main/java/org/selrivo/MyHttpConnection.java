/*
 * Wraps the loopj HTTP clients for the app's server API. A caller passes a request type,
 * parameters and a Handler to get, getWithHeader or post; post picks the endpoint URL from the
 * type constants, and the response comes back to the Handler as a Message. Each instance keeps the
 * handler, type, params and relIdx of its latest request, but the context, the MyGlobal
 * application object and both HTTP clients are static and shared, so each call overwrites mContext
 * and myglobal for everyone. Upload types leave post early for HttpFileUpload, which reads its
 * inputs from param1 to param4, so those fields must be set before post. The get, post and upload
 * callbacks all report through gotoHandler, which turns server result codes -102, -103 and -104
 * into a logout instead of a message.
 */
package org.selrivo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;

public class MyHttpConnection {

	/**
	 * Added as the "version" parameter by get, getWithHeader and post when their params object is
	 * non-null, and always by HttpFileUpload; as a static int it reads 0 until something assigns
	 * it.
	 */
	public static int VERSION_VALUE;
	public static final String VERSION_NAME = "version";
	
	public static int isDebug = 0;
	
	public static boolean DEBUGLOG = true;

	public static final String server_url = "http://app.sample-host.example:80/";
	public static final String geocoder_url = "http://api.map.baidu.com/geocoder?output=json&key=YOUR_BAIDU_MAP_KEY&location=";
	public static final String redirect_url = "https://www.sample-host.example/weixinpl/common_shop/jiushop/forward.php?redirect_url=";
	public static final String link_url = "https://www.sample-host.example/weixinpl/mshop/";
	public static final String platformId = "41";
	public static final String server_base_url = "http://app.sample-host.example:80/YAChatManage/";
	public static final String server_resource_url = "http://app.sample-host.example:80/YAChatManage/"
			+ "resources/";
	
	/**
	 * getAbsoluteUrl appends an endpoint name to this, so loginUser posts to this value followed
	 * by "loginUser".
	 */
	public static final String server_api_url = "http://app.sample-host.example:80/YAChatManage/clientAPI/";
	
	public static String file_cache_path = "";
	
	public static final String EMOJI_PATH = "images/large/";

	/**
	 * Request type codes: the value passed as _type picks the endpoint in post and comes back as
	 * the "type" entry of the handler's Bundle, which is how a handler tells responses apart.
	 * Codes used as case labels in post must stay distinct or the switch will not compile. Several
	 * pairs share one endpoint but keep separate codes, such as getNewsInfo and getNewsInfo2, or
	 * addGroupUser and delGroupUser.
	 */
	public static final int loginUser = 1;
	public static final int sendSMS = 2;
	public static final int registerUser = 3;
	public static final int findUserPass = 4;
	public static final int resetUserPass = 5;
	public static final int getLastNewsList = 6;
	public static final int getFriendChatList = 7;
	
	//uploadMsgFile : 本地文件上传到服务器
	public static final int uploadMsgFile = 8;
	public static final int sendMsgFriend = 9;
	public static final int setProtectFriend = 10;
	public static final int getFriendChatInfo = 11;
	public static final int getGroupChatList = 12;
	
	public static final int UploadChatVideo = 14;
	public static final int sendMsgGroup = 13;
	public static final int uploadVideoThumb = 15;
	public static final int getGroupChatInfo = 16;
	public static final int getPlatformMsgInfo = 17;
	public static final int getGroupInfo = 18;
	public static final int setFriendChatNoAll = 19;
	public static final int getFriendInfo = 20;
	public static final int setFriendComment = 21;
	public static final int setFriendChatNoTake = 22;
	public static final int setGroupChatNoTake = 23;
	public static final int setGroupChatNoAll = 24;
	public static final int setGroupComment = 25;
	public static final int getFriendList = 26;
	public static final int getGroupContactList = 27;
	public static final int makeGroup = 28;
	public static final int getGroupMember = 29;
	public static final int addGroupUser = 30;
	public static final int delGroupUser = 31;
	public static final int deleteGroupContact = 32;
	public static final int addGroupToContact = 33;
	public static final int getMsgPlatformList = 34;
	public static final int getMenuList = 35;
	public static final int getNewsInfo = 36;
	public static final int sendMsgPlatform = 37;
	public static final int setPlatformChatNoTake = 38;
	public static final int setPlatformChatNoAll = 39;
	public static final int setUserInfo = 40;
	//uploadImage : 本地文件上传到服务器
	public static final int uploadUserImage = 41;
	public static final int getUserAddressList = 42;
	public static final int addUserAddress = 43;
	public static final int editUserAddress = 44;
	public static final int setUserAddressDefault = 45;
	public static final int deleteUserAddress = 46;
	public static final int checkVersion = 47;
	
	public static final int changeUserPhone = 48;
	public static final int getHelpList = 49;
	public static final int sendFeedback = 50;
	public static final int logoutUser = 51;
	public static final int logoutUser2 = 52;
	public static final int getFriendChatListMore = 53;
	public static final int getGroupChatListMore = 54;
	public static final int getMsgPlatformListMore = 55;
	public static final int getNewsInfo2 = 56;
	public static final int setPhoneHidden = 57;
	public static final int uploadGroupIcon = 58;
	public static final int outGroup = 59;
	public static final int dissolveGroup = 60;
	public static final int setBlockFriend = 61;
	public static final int checkBlockFriend = 62;
	public static final int setUserReport = 63;
	public static final int getUpdateIsRemindMaterialMessage = 64;
	public static final int changeUserPass = 65;
	public static final int checkSmsCode = 66;
	public static final int smsLoginUser = 67;
	public static final int getAboutUs = 68;
	
	public static final int makeMsgGroup = 281;
	
	public static final int getConstantList = 301;
	public static final int uploadUserPortrait = 302;
	public static final int getMsgFriendBlackList = 303;
	public static final int setMsgFriendBlack = 304;
	public static final int getMsgFriendList = 261;
	public static final int getHotNewsList = 305;
	
	/**
	 * The only type whose URL in post is not built from server_api_url; it posts to the Weibo
	 * short-URL endpoint.
	 */
	public static final int SinaShorten = 10089;
	public static final int getMemberByPhone = 102;
	public static final int getMemberFromPhoneNums = 105;
	public static final int requestAddMsgFriend = 101;
	public static final int requestMsgFriendList = 103;
	public static final int permitAddMsgFriend = 104;
	
	
	/*chat use TO PASTE*/
	public static final int PasteRefresh = 500;
	public static final int ShowActionMenu = 501;
	public static final int CloseChatWindow = 502;
	
	/*upload chat video*/
	public static final int UploadChatVideoStart = 600;
	public static final int UploadChatVideoProgress = 601;
	public static final int UploadChatVideoCancel = 602;
	
	private static AsyncHttpClient aclient;
	static{
		// Shared by all instances for every request whose params lack the "isSync" key; 80 and 443
		// are the HTTP and HTTPS ports.
		aclient = new AsyncHttpClient(true,80,443);
	}
	private static AsyncHttpClient sclient;
	static{
		// Chosen when params contain "isSync". A SyncHttpClient runs the request and its callback
		// on the calling thread, so the call returns only after the handler has been told.
		sclient = new SyncHttpClient(true,80,443);
	}
	
	long endTime;
	long startTime;
	/**
	 * Target of the result Message; when it is null, gotoHandler sends nothing.
	 */
	Handler mHandler = null;
	/**
	 * Echoed to the handler as "type" and, in HttpFileUpload, selects which extra form fields are
	 * sent.
	 */
	int req_type = 0;
	int retryCount = 0;
	/**
	 * Static, so the latest call on any instance replaces it; a still-pending request's
	 * gotoHandler shows its Toast and runs logout with whatever context is current by then.
	 */
	static Context mContext = null;
	static MyGlobal myglobal = null;
	
	/**
	 * Sent as the Bundle's "state": OK comes with the response body, ERROR_SERVER with empty
	 * content after an HTTP failure, and ERROR_CONTENT with empty content when post has no context
	 * or the upload file fails its check.
	 */
	public static final int NET_RESULT_OK = 0;
	public static final int NET_RESULT_ERROR_SERVER = 1;
	public static final int NET_RESULT_ERROR_CONTENT = 2;
	
	
	public boolean bRefresh = false;
	/**
	 * param1 to param4 become HttpFileUpload's file path, file name, file type and group flag, in
	 * that order; a caller must set them on the instance before calling post with an upload type.
	 */
	public String param1 = "";
	public String param2 = "";
	public String param3 = "";
	public String param4 = "";
	public String param5 = "";
	
	/**
	 * Returned as "relIdx" in the Bundle. Only the five-argument post sets it, and the instance
	 * keeps it, so a reused instance reports the previous value for later requests.
	 */
	public String relIdx = "";
	
	RequestParams mParams = null;
	Header[] headers = null;
	
	MyHttpConnection mCon = null;
	
	public MyHttpConnection(){
	}
	
	/**
	 * Sends a GET with extra headers. params must be non-null, because mParams.has is called on it
	 * after assignment. The "isSync" key picks the blocking client; success passes the body to
	 * gotoHandler with NET_RESULT_OK and failure passes empty content with
	 * NET_RESULT_ERROR_SERVER.
	 */
	public void getWithHeader(Context _context,int _type,
			RequestParams params, Handler _h, Header[] _headers) {
		if(params != null){
			params.add(VERSION_NAME, ""+VERSION_VALUE);
		}
		
	    mContext = _context;
		req_type = _type;
		mHandler = _h;
		mParams = params;
		mCon = this;
		this.headers = _headers;
		
		// The cast needs the application object to be a MyGlobal; HttpFileUpload later reads the
		// logged-in user from it.
		myglobal = (MyGlobal)mContext.getApplicationContext();
		
		String full_url = "";
		
		if(mParams.has("isSync")){
			//同步请求方式
			sclient.get(mContext, full_url,headers, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Decoded with the platform default charset, UTF-8 on Android.
					String response = new String(responseBody);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
				
			});
		}else{
			aclient.get(mContext, full_url,headers, params, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
				
			});
			
		}
	}
	
	/**
	 * Same flow as getWithHeader but without extra headers; params must likewise be non-null.
	 */
	public void get(Context _context,int _type,
			RequestParams params, Handler _h) {
		if(params != null){
			params.add(VERSION_NAME, ""+VERSION_VALUE);
		}
	    mContext = _context;
		req_type = _type;
		mHandler = _h;
		mParams = params;
		mCon = this;
		
		myglobal = (MyGlobal)mContext.getApplicationContext();
		
		String full_url = "";
		
		if(mParams.has("isSync")){
			//同步请求方式
			sclient.get(full_url, params, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
				
			});
		}else{
			aclient.get(full_url, params, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String response = new String(responseBody);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
                    gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
				
			});
		}
	}
	
	/**
	 * Stores _relIdx before delegating, so the handler's Bundle carries it back with the response.
	 */
	public void post(Context _context,int _type ,
			RequestParams _params,Handler _h, String _relIdx){
		relIdx = _relIdx;
		post(_context, _type, _params,_h);
	}
	
	/**
	 * Signs the parameters, maps the type to a URL and posts; upload types are handed to
	 * HttpFileUpload instead. The handler always learns the outcome through gotoHandler, either at
	 * once on a null context or from a response callback.
	 */
	public void post(Context _context,int _type ,RequestParams _params,Handler _h){
		// The version goes in before signing, so the signature covers it.
		if(_params != null){
			_params.add(VERSION_NAME, ""+VERSION_VALUE);
		}
	    mContext = _context;
		req_type = _type;
		mHandler = _h;
		RequestParams params;
		// A null argument is replaced by an empty object so later puts work; the version is then
		// only in a caller-supplied object, and the signature reads the original argument.
		if(_params == null){
			params = new RequestParams(); 
		}else{
			params = _params; 
		}
		mParams = params;
		mCon = this;
		// With no context no request is sent and the handler gets NET_RESULT_ERROR_CONTENT.
		if(mContext == null){
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		}else{
			myglobal = (MyGlobal)mContext.getApplicationContext();
			String KEY = "YOUR_SIGN_KEY";
			
			// The signature is the MD5 of the string Utils.getRequestParamValueList builds from
			// the params, then MD5 again of that hash followed by KEY. It is put as ya_sign only
			// after computing, so it never covers itself.
			String signVal = MyUtil.getMD5(MyUtil.getMD5(Utils.getRequestParamValueList(_params)) + KEY);
			params.put("ya_sign", signVal);
			
			String full_url = "";
			// Each case stores an endpoint name joined to server_api_url; a type with no case
			// leaves full_url empty.
			switch(req_type){
			case getFriendChatList:
				full_url = getAbsoluteUrl(1, "getFriendChatList");
				break;
			case getLastNewsList:
				full_url = getAbsoluteUrl(1, "getLastNewsList");
				break;
			case getMenuList:
				full_url = getAbsoluteUrl(1, "getMenuList");
				break;
			case getNewsInfo:
				full_url = getAbsoluteUrl(1, "getNewsInfo");
				break;
			// Shares getNewsInfo's endpoint; the separate code only lets the handler treat the
			// response differently.
			case getNewsInfo2:
				full_url = getAbsoluteUrl(1, "getNewsInfo");
				break;
			case outGroup:
				full_url = getAbsoluteUrl(1, "outGroup");
				break;
			case deleteUserAddress:
				full_url = getAbsoluteUrl(1, "deleteUserAddress");
				break;
			case changeUserPhone:
				full_url = getAbsoluteUrl(1, "changeUserPhone");
				break;
			case findUserPass:
				full_url = getAbsoluteUrl(1, "findUserPass");
				break;
			case getFriendList:
				full_url = getAbsoluteUrl(1, "getFriendList");
				break;
			case getFriendChatInfo:
				full_url = getAbsoluteUrl(1, "getFriendChatInfo");
				break;
			case getFriendChatListMore:
				full_url = getAbsoluteUrl(1, "getFriendChatListMore");
				break;
			case getFriendInfo:
				full_url = getAbsoluteUrl(1, "getFriendInfo");
				break;
			case getGroupChatInfo:
				full_url = getAbsoluteUrl(1, "getGroupChatInfo");
				break;
			case getGroupChatList:
				full_url = getAbsoluteUrl(1, "getGroupChatList");
				break;
			case getGroupChatListMore:			
				full_url = getAbsoluteUrl(1, "getGroupChatListMore");
				break;
			case getGroupContactList:
				full_url = getAbsoluteUrl(1, "getGroupContactList");
				break;
			case getGroupInfo:
				full_url = getAbsoluteUrl(1, "getGroupInfo");
				break;
			case getGroupMember:
				full_url = getAbsoluteUrl(1, "getGroupMember");
				break;
			// Adding and removing group users both post to addDelGroupUser; only the returned type
			// distinguishes them.
			case addGroupUser:
				full_url = getAbsoluteUrl(1, "addDelGroupUser");
				break;
			case delGroupUser:
				full_url = getAbsoluteUrl(1, "addDelGroupUser");
				break;
			case deleteGroupContact:
				full_url = getAbsoluteUrl(1, "deleteGroupContact");
				break;
			case addGroupToContact:
				full_url = getAbsoluteUrl(1, "addGroupToContact");
				break;
			case getHelpList:
				full_url = getAbsoluteUrl(1, "getHelpList");
				break;
			case getMemberByPhone:
				full_url = getAbsoluteUrl(1, "getMemberByPhone");
				break;
			case getMsgPlatformList:
				full_url = getAbsoluteUrl(1, "getMsgPlatformList");
				break;
			case getMsgPlatformListMore:
				full_url = getAbsoluteUrl(1, "getMsgPlatformListMore");
				break;
			case getPlatformMsgInfo:
				full_url = getAbsoluteUrl(1, "getPlatformMsgInfo");
				break;
			case getUserAddressList:
				full_url = getAbsoluteUrl(1, "getUserAddressList");
				break;
			case loginUser:
				full_url = getAbsoluteUrl(1, "loginUser");
				break;
			case setBlockFriend:
				full_url = getAbsoluteUrl(1, "setBlockFriend");
				break;
			case checkBlockFriend:
				full_url = getAbsoluteUrl(1, "checkBlockFriend");
				break;
			case setFriendChatNoAll:
				full_url = getAbsoluteUrl(1, "setFriendChatNoAll");
				break;
			case setFriendChatNoTake:
				full_url = getAbsoluteUrl(1, "setFriendChatNoTake");
				break;
			case setFriendComment:
				full_url = getAbsoluteUrl(1, "setFriendComment");
				break;
			case setGroupChatNoAll:
				full_url = getAbsoluteUrl(1, "setGroupChatNoAll");
				break;
			case setGroupChatNoTake:
				full_url = getAbsoluteUrl(1, "setGroupChatNoTake");
				break;
			case setGroupComment:
				full_url = getAbsoluteUrl(1, "setGroupComment");
				break;
			case setPhoneHidden:
				full_url = getAbsoluteUrl(1, "setPhoneHidden");
				break;
			case setPlatformChatNoAll:
				full_url = getAbsoluteUrl(1, "setPlatformChatNoAll");
				break;
			case setPlatformChatNoTake:
				full_url = getAbsoluteUrl(1, "setPlatformChatNoTake");
				break;
			case setProtectFriend:
				full_url = getAbsoluteUrl(1, "setProtectFriend");
				break;
			case addUserAddress:
				full_url = getAbsoluteUrl(1, "addUserAddress");
				break;
			case editUserAddress:
				full_url = getAbsoluteUrl(1, "editUserAddress");
				break;
			case setUserAddressDefault:
				full_url = getAbsoluteUrl(1, "setUserAddressDefault");
				break;
			case setUserInfo:
				full_url = getAbsoluteUrl(1, "setUserInfo");
				break;
			case setUserReport:
				full_url = getAbsoluteUrl(1, "setUserReport");
				break;
			case requestMsgFriendList:
				full_url = getAbsoluteUrl(1, "requestMsgFriendList");
				break;
			case requestAddMsgFriend:
				//添加好友进入通信录
				full_url = getAbsoluteUrl(1, "requestAddMsgFriend");
				break;
				
			case makeGroup:
				full_url = getAbsoluteUrl(1, "makeGroup");
				break;
		    case makeMsgGroup:
		            full_url = getAbsoluteUrl(1, "makeMsgGroup");
				break;
			case getAboutUs:
				full_url = getAbsoluteUrl(1, "getAboutUs");
				break;
			case sendFeedback:
				full_url = getAbsoluteUrl(1, "sendFeedback");
				break;
			case logoutUser:
				full_url = getAbsoluteUrl(1, "logoutUser");
				break;
			// Same endpoint as logoutUser, reported back under its own type.
			case logoutUser2:
				full_url = getAbsoluteUrl(1, "logoutUser");
				break;
			case getUpdateIsRemindMaterialMessage:
				full_url = getAbsoluteUrl(1, "updateIsRemindMaterialmessage");
				break;
			case changeUserPass:
				full_url = getAbsoluteUrl(1, "changeUserPass");
				break;
			case checkVersion:
				full_url = getAbsoluteUrl(1, "checkVersion");
				break;
				
			case getMsgFriendList:
				full_url = getAbsoluteUrl(1, "getMsgFriendList");
				break;
			case getConstantList:
				full_url = getAbsoluteUrl(1, "getConstantList");
				break;
			case getMsgFriendBlackList:
				full_url = getAbsoluteUrl(1, "getMsgFriendBlackList");
				break;
			case setMsgFriendBlack:
				full_url = getAbsoluteUrl(1, "setMsgFriendBlack");
				break;
			case getHotNewsList:
				full_url = getAbsoluteUrl(1, "getHotNewsList");
				break;
			case getMemberFromPhoneNums:
				full_url = getAbsoluteUrl(1, "getMemberFromPhoneNums");
				break;
			case permitAddMsgFriend:
				full_url = getAbsoluteUrl(1, "permitAddMsgFriend");
				break;
			case smsLoginUser:
				full_url = getAbsoluteUrl(1, "smsLoginUser");
				break;
			case checkSmsCode:
				full_url = getAbsoluteUrl(1, "checkSmsCode");
				break;
			case SinaShorten:
				full_url = "https://api.weibo.com/2/short_url/shorten.json";
				break;
			
			case dissolveGroup:
				full_url = getAbsoluteUrl(1, "dissolveGroup");
				break;
				
				
			case sendSMS:
				full_url = getAbsoluteUrl(1, "sendSMS");
				break;
			case registerUser:
				full_url = getAbsoluteUrl(1, "registerUser");
				break;
		
			case resetUserPass:
				full_url = getAbsoluteUrl(1, "resetUserPass");
				break;
			case sendMsgFriend:
				full_url = getAbsoluteUrl(1, "sendMsgFriend");
				break;
			case sendMsgGroup:
				full_url = getAbsoluteUrl(1, "sendMsgGroup");
				break;
			case sendMsgPlatform:
				full_url = getAbsoluteUrl(1, "sendMsgPlatform");
				break;
			
			// Upload types return here. HttpFileUpload builds fresh params with only the version
			// and its own fields, so the signed params above are not sent.
			case uploadMsgFile:
				HttpFileUpload(getAbsoluteUrl(1, "uploadMsgFile"),param1,param2,param3,param4);
				return;
			// A video thumbnail goes to the same uploadMsgFile endpoint as other message files.
			case uploadVideoThumb:
				HttpFileUpload(getAbsoluteUrl(1, "uploadMsgFile"),param1,param2,param3,param4);
				return;
			case uploadGroupIcon:
				HttpFileUpload(getAbsoluteUrl(1, "uploadGroupIcon"),param1,param2,param3,param4);
				return;
		
		
			case uploadUserImage:
				HttpFileUpload(getAbsoluteUrl(1, "uploadUserImage"),param1,param2,param3,param4);
				return;
			case uploadUserPortrait:
				HttpFileUpload(getAbsoluteUrl(1, "uploadUserPortrait"),param1,param2,param3,param4);
				return;
			default:
				break;
		}
		
		// Logs the URL and then each parameter on its own line by splitting the encoded string on
		// "&".
		if(DebugLog.isDebuggable()){
			DebugLog.i(full_url);
			String[] strings = params.toString().split("&");
			for (String string : strings) {
				DebugLog.i(string);
			}
		}
		
		// The "isSync" key only selects the client; the rest of the flow is the same for both.
		if(mParams.has("isSync")){
			//同步请求方式
			sclient.setTimeout(30*1000);
			sclient.setUserAgent("weisanyun");
			// The 30 000 ms timeout and user agent set just above stay on the shared client, so
			// they also apply to later get calls through it.
			sclient.post(full_url, params, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String response = new String(responseBody);
					DebugLog.i(response);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					// Only logged; the handler still gets just NET_RESULT_ERROR_SERVER with empty
					// content.
					DebugLog.i("net faile:" + statusCode);
					DebugLog.i("net faile:" + headers);
					DebugLog.i("net faile:" + errorResponse);
					DebugLog.i("net faile:" + e);
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
			});
		}else{
			//异步方式请求
			aclient.setTimeout(30*1000);
			aclient.setUserAgent("weisanyun");
			aclient.post(full_url, params, new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					
					String response = new String(responseBody);
					DebugLog.i(response);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					DebugLog.i("net faile:" + statusCode);
					DebugLog.i("net faile:" + headers);
					DebugLog.i("net faile:" + errorResponse);
					DebugLog.i("net faile:" + e);
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
			});
		}
	}
	}
	
	/**
	 * Posts a local file as a multipart form with type-specific fields. A null or empty path, or
	 * one failing MyUtil.checkAlreadyDowned, stops before any request and sends
	 * NET_RESULT_ERROR_CONTENT.
	 */
	private void HttpFileUpload(String urlString , String filePath,
			String newFileName,String fileType,String isGroup ) {

		if(filePath == null || filePath.equals("") || !MyUtil.checkAlreadyDowned(filePath)) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			return;
		}


		File uploadFile = new File(filePath);
		
		RequestParams params = new RequestParams();
		params.add(VERSION_NAME, ""+VERSION_VALUE);
		try {
			// The stream becomes the "file" part. If opening it throws FileNotFoundException, the
			// catch below ends the method and the handler gets no message.
			FileInputStream mFileInputStream = new FileInputStream(uploadFile);
			params.put("file", mFileInputStream);

		
			// Message files and video thumbnails send the name, type and group flag from param2 to
			// param4 plus the sender's user index; the other upload types send the user token and
			// install id instead.
			if(req_type == uploadMsgFile || req_type == uploadVideoThumb)
			{
				params.put("fileName", newFileName);
				params.put("fileType", fileType);
				params.put("isGroup", isGroup);
				// Needs myglobal.user to be set, which post arranges by assigning myglobal before
				// reaching this method.
				params.put("actionIndex", ""+myglobal.user.getUserIdx());
			}
			else if(req_type == uploadUserImage){
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId",  MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("type",fileType);
				
			}
			else if(req_type == uploadGroupIcon){
				params.put("userToken", myglobal.user.getUserToken());
				params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				// For group icons the second parameter, param2, holds the group index rather than
				// a file name.
				params.put("groupIdx", newFileName);
			}
			else if(req_type == uploadUserPortrait){
				params.put("userToken",myglobal.user.getUserToken());
				params.put("installId",  MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				params.put("type",fileType);
			}
				
			// A new client per upload, so the timeout set on the shared clients does not apply
			// here.
			AsyncHttpClient upload_client = new AsyncHttpClient();
			upload_client.setUserAgent("weisanyun");
			
			upload_client.post(urlString, params , new AsyncHttpResponseHandler() {
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);
					DebugLog.i(response);
					gotoHandler(MyHttpConnection.NET_RESULT_OK, response);
					
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}
				
				
			});
		} catch (FileNotFoundException e1) {
		}

	}

	/**
	 * Only isApi 1 builds a URL; any other value returns "" whatever relative_url is. For example,
	 * (1, "getMenuList") gives server_api_url followed by "getMenuList".
	 */
	public static String getAbsoluteUrl(int isApi,String relative_url){
		
		String full_url = "";
		if(isApi == 1){//api
			full_url = server_api_url + relative_url;
		}
		return full_url;
	}

	/**
	 * @param targetIdx user or group index
	 * @param isGroup 0 for a user, otherwise a group
	 * @param refresh appends today's timestamp to the url
	 */
	public static String getPortraitURL(long targetIdx,int isGroup,boolean refresh,int width,int height) 
	{
		// User 57 with refresh false gives server_resource_url + "uploads/user/57/photo.png?ts=".
		// Group 12345 gives "uploads/group345/group12345.png?ts=" because groups are bucketed by
		// targetIdx % 1000; with refresh the day's timestamp fills ts, so the URL changes only
		// when MyUtil.getTodayTimestamp does.
		long timestamp = MyUtil.getTodayTimestamp();
		
		return (isGroup==0)?
		    (server_resource_url + "uploads/user/"+targetIdx+"/photo.png?ts="+(refresh?timestamp:"")):
		    (server_resource_url + "uploads/group"+(targetIdx%1000)+"/group"+targetIdx+".png?ts="+(refresh?timestamp:""));
	}
	
	/**
	 * Blocking HTTPS GET to the Weibo short-URL endpoint with _params as the query; on Android it
	 * must run off the main thread. Returns null when send_get fails.
	 */
	public String post1(Map<String,String> _params) {
		final String full_url = "https://api.weibo.com/2/short_url/shorten.json";
		DebugLog.i(full_url);
		DebugLog.i(_params.toString());
		String result = send_get(full_url, _params);
		DebugLog.i(result);
		return result;
	}
	
	/**
	 * Builds the query from the map in keySet order, with "?" before the first pair and "&" before
	 * each later one, so {a=1, b=2} becomes "?a=1&b=2". Keys and values are appended as they are,
	 * and the cast means urlString must be an https URL. Any exception is logged and null is
	 * returned.
	 */
	private String send_get(String urlString, Map<String,String> parameters) {
        String result = null;
		try {
	        StringBuffer param = new StringBuffer();    
	        int i = 0;    
	        for (String key : parameters.keySet()) {    
	            if (i == 0)    
	                param.append("?");    
	            else    
	                param.append("&");    
	            param.append(key).append("=").append(parameters.get(key));    
	            i++;    
	        }    
	        URL url = new URL(urlString + param);  
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();  
	        conn.setRequestMethod("GET");    
	        conn.setDoInput(true);   
	        conn.setRequestProperty("action", "GET");
	        conn.setUseCaches(false);   
	        conn.connect();
	        InputStream is = conn.getInputStream(); 
	        byte[] responseBody = getBytesByInputStream(is);
	        String body = new String(responseBody);
	        return body;
		} catch (Exception e) {
			DebugLog.i(e.toString());
		}
		
		return result;   
	}

	/**
	 * 从InputStream中获取字节  
	 * @param is 输入流  
	 * @return  字节数组 
	 */ 
	private  byte[] getBytesByInputStream(InputStream is) {  
	    // Copies the stream in 8 KB chunks into memory. Returns null if a read fails, and closes
	    // both wrapper streams, which also closes is.
	    byte[] bytes = null;  
	    BufferedInputStream bis = new BufferedInputStream(is);  
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    BufferedOutputStream bos = new BufferedOutputStream(baos);  
	  
	    byte[] buffer = new byte[1024 * 8];  
	    int length = 0;  
	    try {  
	        // read blocks until at least one byte arrives or returns -1 at the end, so the loop
	        // stops only at the end of the stream.
	        while ((length = bis.read(buffer)) > 0) {  
	            bos.write(buffer, 0, length);  
	        }  
	        bos.flush();  
	        bytes = baos.toByteArray();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } finally {  
	        try {  
	            bos.close();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	        try {  
	            bis.close();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	    }  
	    return bytes;  
	}
	
	/**
	 * Same as getPortraitURL except users get the full-size photo_raw.png; the group URL is
	 * identical.
	 */
	public static String getLargePortraitURL(long targetIdx,int isGroup,boolean refresh,int width,int height) {
		long timestamp = MyUtil.getTodayTimestamp();
		
		return (isGroup==0)?
		    (server_resource_url + "uploads/user/"+targetIdx+"/photo_raw.png?ts="+(refresh?timestamp:"")):
			(server_resource_url + "uploads/group"+(targetIdx%1000)+"/group"+targetIdx+".png?ts="+(refresh?timestamp:""));
	}
	
	/**
	 * Both sizes 0 ask for the raw image: "img/a.png" becomes server_resource_url +
	 * "img/a_raw.png". Any other size uses the path unchanged, and a path with no usable dot turns
	 * into "", leaving just the resource root.
	 */
	public static String getPhotoURL(String path,int width,int height) {
		String tail = path;
		if(width==0&&height==0) {
			tail = getRawImagePath(path);
		}
		return server_resource_url + tail;
	}

	public static String getImageURL(String path) {
		return server_resource_url + path;
	}
	
	public static String getMediaURL(String path) {
		return server_resource_url + path;
	}

	/**
	 * Url of the .jpg thumbnail that sits next to a video on the server.
	 */
	public static String getVideoThumbnailURL(String path,int width,int height) {
		
		String result = "";
		if(path == null || path.trim().length() == 0) {
			return result;
		}
		
		// pos < 1 rejects a path with no dot (-1) or whose last dot is its first character (0);
		// "v/clip.mp4" becomes server_resource_url + "v/clip.jpg".
		int pos = path.lastIndexOf(".");
		if(pos < 1) {
			result = "";
		}else {
		    String fileName = path.substring(0, pos) + ".jpg";
		    result = getImageURL(fileName);
		}
		
		return result;
	}
	
	/**
	 * Inserts "_raw" before the last dot: "img/a.png" gives "img/a_raw.png". The last dot anywhere
	 * is used, so "a.b/c" gives "a_raw.b/c"; null, blank or dotless paths give "".
	 */
	public static String getRawImagePath(String path) {
		String result = "";
		if(path == null || path.trim().length() == 0) {
			return result;
		}
		
		int pos = path.lastIndexOf(".");
		if(pos < 1) {
			result = "";
		}else {
			String fileName = path.substring(0, pos) + "_raw" + path.substring(pos);
			result = fileName;
		}
		
		return result;
	}
	
	/**
	 * Same rule as getVideoThumbnailURL without the server prefix, so "dir/clip.mp4" gives
	 * "dir/clip.jpg".
	 */
	public static String getLocalVideoThumbnail(String path) {
		String result = "";
		if(path == null || path.trim().length() == 0) {
			return result;
		}
		
		int pos = path.lastIndexOf(".");
		if(pos < 1) {
			result = "";
		}else {
		    String fileName = path.substring(0, pos) + ".jpg";
		    result = fileName;
		}
		
		return result;
	}
	
	/**
	 * Reports a result to mHandler unless the response's "result" field is a session error. Any
	 * exception, including content fastjson cannot parse as an object, is swallowed and no message
	 * is sent.
	 */
	private void gotoHandler(int _state, String _content) {
		Handler _h = mHandler;
		try {
			if (_h != null) {
				// -102, -103 and -104 force a logout instead of reaching the handler
				boolean _isTokenError = false;
				String result = "";
				// Empty content, as sent on every failure path, skips parsing, so failures always
				// reach the handler.
				if(!MyUtil.isEmpty(_content)) {
					result = JSON.parseObject(_content).getString("result");
				}
				
				// Each of the three codes shows its own Toast, calls MyUtil.processLogout and
				// suppresses the handler message.
				if("-103".equals(result)) {
					_isTokenError = true;
					Toast.makeText(mContext, mContext.getResources().getString(R.string.result_error_bucunzai), Toast.LENGTH_SHORT).show();
					MyUtil.processLogout(mContext);
				}else if("-102".equals(result)) {
					_isTokenError = true;
					Toast.makeText(mContext, mContext.getResources().getString(R.string.result_error_dongjie), Toast.LENGTH_SHORT).show();
					MyUtil.processLogout(mContext);
				}else if("-104".equals(result)) {
					_isTokenError = true;
					Toast.makeText(mContext, mContext.getResources().getString(R.string.result_error_other), Toast.LENGTH_SHORT).show();
					MyUtil.processLogout(mContext);
				}
				
				if(!_isTokenError) {
					// The Bundle carries "type", "state", "content" and, when not null, "relIdx";
					// sendMessage delivers it on the handler's own looper thread.
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("type", req_type);
					b.putInt("state", _state);
					b.putString("content", _content);
					if(relIdx != null){
						b.putString("relIdx", relIdx);
					}
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
		}
	}
}
