/*
 * Holds the app-wide constants: intent extra keys, status codes, storage paths, image sizes, web
 * page option keys, server endpoint URLs and broadcast action names. Every endpoint is built by
 * joining SERVER_ADDR, YACHATMANAGE_VERSION and a path, so changing those base strings moves every
 * URL built from them. Java runs static initializers in declaration order, so each constant that
 * builds on another must be declared after it, as SERVER_API is after SERVER_ADDR.
 */
package com.elvorio.wsy;

import android.os.Environment;

public class GlobalConst {
	/**
	 * The value ends with the query key and an empty value, so the target address is appended
	 * straight after it with no separator.
	 */
	public static final String redirect_url="http://shop.mall-portal.example/weixinpl/common_shop/jiushop/forward.php?redirect_url=";
	public static final String link_url="http://shop.mall-portal.example/weixinpl/mshop/";		//拉起网页
	public static final String platformId = "206";
	
	/**
	 * Each key's value equals its own field name, so the keys stay distinct as long as the names
	 * do.
	 */
	public static final String IT_KEY_1="IT_KEY_1";
	public static final String IT_KEY_2="IT_KEY_2";
	public static final String IT_KEY_3="IT_KEY_3";
	public static final String IT_KEY_4="IT_KEY_4";
	public static final String IT_KEY_5="IT_KEY_5";
	public static final String IT_KEY_TYPE="IT_KEY_TYPE";
	public static final String IT_KEY_NAME="IT_KEY_NAME";
	public static final String IT_KEY_IDX="IT_KEY_IDX";
	public static final String IT_KEY_PAGE_TYPE="IT_KEY_PAGE_TYPE";
	public static final String IT_KEY_SEARCH_TYPE="IT_KEY_SEARCH_TYPE";
	public static final String IT_KEY_SUCAIKU_NOTIFY="IT_KEY_SUCAIKU_NOTIFY";
	public static final String IT_KEY_FROME_TYPE="IT_KEY_FROME_TYPE";
	public static final String IT_KEY_ARRAY="IT_KEY_ARRAY";
	public static final String IT_KEY_ITEM="IT_KEY_ITEM";
	public static final String IT_KEY_RETURN_RESULT_TYPE="IT_KEY_RETURN_RESULT_TYPE";

	/**
	 * The RESULT_* codes below are strings, not ints, so a status read under _STATUS has to be
	 * compared as text, for example with equals, not with a numeric check.
	 */
	public static final String _STATUS="result";
	public static final String _MSG="msg";
	
	/**
	 * Success is the only positive code and every error code is negative.
	 */
	public static final String RESULT_OK="1";
	public static final String RESULT_ERROR_PARAM="-1";
	public static final String RESULT_ERROR_DONGJIE="-102";
	public static final String RESULT_ERROR_BUCUNZAI="-103";
	public static final String RESULT_ERROR_OTHER="-104";
	
	public static final String PREFERENCE_NAME = "preference_wsy";

	
	/**
	 * Evaluated once, when the class is first initialized, so the path stays fixed for the life of
	 * the process.
	 */
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The leading dot makes this a hidden directory on Unix-like file systems.
	 */
	public static final String CACHE_DIR = ROOT_DIR + "/.wsy";
	/**
	 * Unlike CACHE_DIR this ends with a slash, so a file name is appended directly; for example
	 * DIR_TEMP + "a.jpg" gives ROOT_DIR + "/.wsy/temp/a.jpg".
	 */
	public static final String DIR_TEMP=CACHE_DIR+"/temp/";
	
	/**
	 * Two distinct ints, so they can serve as switch cases.
	 */
	public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
	
	/**
	 * IMG_RAW is 0 and the others are distinct positive values. IMG_USER_BANNER is 10, which is
	 * below IMG_50, so the values do not rise in declaration order.
	 */
	public static final int IMG_RAW=0;
	public static final int IMG_50=50;
	public static final int IMG_80=80;
	public static final int IMG_100=100;
	public static final int IMG_150=150;
	public static final int IMG_200=200;
	public static final int IMG_USER_BANNER=10;

	/**
	 * Two distinct ints, 0 and 1, so they can serve as switch cases.
	 */
	public static final int GROUP_TUANDUI = 0;
	public static final int GROUP_HAOYOU = 1;
	
	/**
	 * These are extra keys for the web view page; GonggaoActivity sets WEB_LOAD_URL and
	 * WEB_IF_HIDE_TOPRIGHT_ALL. The two login-return keys lack the web_ prefix in their values.
	 */
	public static final String WEB_TITLE="web_title";
	public static final String WEB_LOAD_URL="web_load_url";
	public static final String WEB_IF_SHOW_BUTTOM_ALL="web_if_show_buttom_all";
	public static final String WEB_IF_NOHOME="web_if_nohome";
	public static final String WEB_FROM_PT="web_from_pt";
	public static final String WEB_IF_HIDE_TOPRIGHT_ALL="web_if_hide_topright_all";
	public static final String WEB_IF_HIDE_TOPRIGHT_TEXT="web_if_hide_topright_text";
	public static final String WEB_IF_HIDE_TOPRIGHT_PICTURE="web_if_hide_topright_picture";
	public static final String WEB_SHARE_PT_CONTENT="web_share_pt_content";
	public static final String WEB_SHARE_PT_PICTURE="web_share_pt_picture";
	public static final String WEB_LOGINRETURN_URL="login_return_url";
	public static final String WEB_LOGINRETURN_DATA="login_return_data";
	
	/**
	 * The values run consecutively from 0 to 4, so they can index an array of five entries.
	 */
	public static final int QRCORD_ANZHUO=0;
	public static final int QRCORD_PINGGUO=1;
	public static final int QRCORD_WODE=2;
	public static final int QRCORD_TUANDAI=3;
	public static final int QRCORD_LIAOTIANSHI=4;

	
	/**
	 * 5000 is on the same scale as the 1000 that GonggaoActivity passes to postDelayed, where 1000
	 * means one second.
	 */
	public static final int SLIDE_CYCLE_S=5000;
	
	/**
	 * The explicit port is part of the string, and the trailing slash lets the version segment be
	 * appended directly.
	 */
	public static final String SERVER_ADDR = "http://app.chat-server.example:80/";
	public static final String YACHATMANAGE_VERSION = "YAChatManage/";
	
	/**
	 * For example, SERVER_API + "getAppDataInfo" gives SERVER_ADDR +
	 * "YAChatManage/clientAPI/getAppDataInfo".
	 */
	public static final String SERVER_API = SERVER_ADDR+YACHATMANAGE_VERSION+"clientAPI/";
	/**
	 * Shares the versioned prefix with SERVER_API but ends in resources/ instead of clientAPI/.
	 */
	public static final String SERVER_RESOURCE = SERVER_ADDR+YACHATMANAGE_VERSION+"resources/";
	
	//APP Data/Tab
	public static final String API_APPDATA_INFO = SERVER_API+"getAppDataInfo";//--启动页信息获取接口
	public static final String API_TAB_INFO = SERVER_API+"getTabMenuInfo";//--	获取TAB图标信息接口
	public static final String API_TAB_LIST_INFO = SERVER_API+"getTabMenuList";//--	获取TAB对应的列表信息接口
	
	//公告CustomerURL
	public static final String API_SPLASH_GONGGAO = SERVER_API+"getSplashInfo";//--启动页“跳过”及“公告”信息
	/**
	 * Built from SERVER_ADDR rather than SERVER_API, so this address sits outside the clientAPI/
	 * path.
	 */
	public static final String URL_APP_DOWNLOAD = SERVER_ADDR+YACHATMANAGE_VERSION+"App/download";//--App下载地址
	
	//登录注册
	public static final String API_YINCANG_SHOUJIHAO_4 = SERVER_API+"setPhoneHidden";	//--隐藏手机号后四位接口

	public static final String API_USER_INFO				= SERVER_API+"setUserInfo";						//--注册入力创号接口
	/**
	 * Its path, uploadUserImage, differs from API_USER_PORTRAIT's uploadUserPortrait, so the two
	 * constants reach different endpoints.
	 */
	public static final String API_USER_TOUXIANG			= SERVER_API+"uploadUserImage";					//----上传用户头像用接口
	public static final String API_UPDATE_USERINFO_ONE		= SERVER_API+"updateUserInfo";					//--修改用户信息（1项）接口
	public static final String API_GET_MEMBER_BY_PHONE		= SERVER_API+"getMemberByPhone";				//--根据手机号码获取用户信息接口
	public static final String API_YONGHU_ZILIAO			= SERVER_API+"getUserInfo";						//--获取用户信息接口
	public static final String API_USER_PORTRAIT			= SERVER_API+"uploadUserPortrait";				//--上传用户头像接口
	
	//注册通讯录
	public static final String API_TONGXUNLU				= SERVER_API+"getMemberFromPhoneNums";			//--手机通讯录列表取得(已注册)
	public static final String API_HAOYOU_SHENQING_LIEBIAO 	= SERVER_API+"requestMsgFriendList";			//--好友申请列表取得接口(已注册)
	public static final String API_HAOYOU_SHENQING_TONGYI	= SERVER_API+"permitAddMsgFriend";				//--交友申请通过（对方）接口
	

	
	//主页
	public static final String API_PICTURE_UPLOAD			= SERVER_API+"saveFeedBack";					//--意见反馈图片上传接口
	public static final String API_PINGTAI_PINGJIA			= SERVER_API+"setPlatformZan";					//--平台评价接口
	public static final String API_PINGTAI_ZAIXIAN_STATE	= SERVER_API+"checkAdminKehuTime";				//--判断管理员客服状态接口
	
	
	//聊天
	public static final String API_IMG_CROP			= SERVER_API+"getCropImage";							//--获取图片剪切后的URL
	public static final String API_JIA_HAOYOU		= SERVER_API+"requestAddMsgFriend";						//--交友申请接口
	public static final String API_HAOYOU_LIEBIAO	= SERVER_API+"getMsgFriendList";						//--好友列表取得接口
	public static final String API_QUN_LIEBIAO		= SERVER_API+"getGroupList";							//--群列表取得接口
	public static final String API_QUN_ZILIAO		= SERVER_API+"getGroupInfo";							//--群资料接口
	public static final String API_QUN_CHENGYUAN_LIEBIAO= SERVER_API+"getGroupMember";						//--群成员列表取得接口
	public static final String API_QUN_JIESAN		= SERVER_API+"dissolveGroup";						//--群解散接口（群主时）
	public static final String API_QUN_TUICHU		= SERVER_API+"outGroup";							//--退群接口(非群主时）
	public static final String API_QUN_MINGCHENG	= SERVER_API+"setGroupName";						//--群名称设置接口
	public static final String API_QUN_TOUXIANG		= SERVER_API+"uploadGroupIcon";						//--群头像编辑
	/**
	 * Its path, addDelMsgGroupUser, differs from API_QUN_TUANDUI_CHENGYUAN_TIANJIA's
	 * addDelGroupUser only by Msg, so the two are easy to mix up.
	 */
	public static final String API_QUN_HAOYOU_CHENGYUAN_TIANJIA=SERVER_API+"addDelMsgGroupUser";			//--群成员添加好友接口
	public static final String API_YONGHU_PINGBI	= SERVER_API+"setMsgFriendBlack";					//--用户屏蔽/解除屏蔽
	public static final String API_HAOYOUQUN_CHUANGJIAN	= SERVER_API+"makeMsgGroup";						//--交友群创建接口
	public static final String API_SHANCHU_PENGYOU	= SERVER_API+"removeMyMsgFriend";					//--好友删除接口
	public static final String API_YIPINGBI_HAOYOU	= SERVER_API+"getMsgFriendBlackList";				//--屏蔽好友列表取得接口
	public static final String API_TOUSU_YONGHU		= SERVER_API+"setUserReport";				//--用户投诉接口
	public static final String API_TOUSU_QUN		= SERVER_API+"setGroupReport";						//--群投诉接口
	
	

	//消息中心(广告消息)
	public static final String API_TUANDUI_CHUANGJIAN	= SERVER_API+"makeGroup";						//--团队群创建接口
	public static final String API_TUANDUI_LIEBIAO		= SERVER_API+"getFriendList";						//--团队列表取得接口(1对1)
	public static final String API_QUN_TUANDUI_CHENGYUAN_TIANJIA=SERVER_API+"addDelGroupUser";				//--群成员添加好友(拉人进群)接口
	/**
	 * Its path, getFriendBlockList, differs from API_YIPINGBI_HAOYOU's getMsgFriendBlackList even
	 * though the two share an existing comment.
	 */
	public static final String API_YIPINGBI_TUANDAI_HAOYOU= SERVER_API+"getFriendBlockList";				//--屏蔽好友列表取得接口
	public static final String API_QUN_GONGGAO		= SERVER_API+"setGroupNews";						//--群公告接口
	public static final String API_TUANDUI_YONGHU_ZILIAO=SERVER_API+"getFriendInfo";						//--(团队)用户信息取得
	public static final String API_TUANDUI_YONGHU_PINGBI= SERVER_API+"setBlockFriend";						//--用户屏蔽/解除屏蔽
	public static final String API_TUANDUI_QUN_LIEBIAO	= SERVER_API+"getGroupContactList";					//--群列表信息取得接口
	public static final String API_TUANDUI_QUN_SHANCHU	= SERVER_API+"deleteGroupContact";					//--删除群接口
	//朋友圈
	public static final String API_PENGYOUQUN_FABU		= SERVER_API+"createAction";						//--朋友圈发表接口
	/**
	 * One path takes several images per request and the next takes a single image, so pick the
	 * constant by request shape.
	 */
	public static final String API_PENGYOUQUN_TUPIAN_MULTI= SERVER_API+"uploadMultiImage";					//--朋友圈（或聊天）多图片上传接口
	public static final String API_PENGYOUQUN_TUPIAN_SINGLE= SERVER_API+"uploadSingleImage";				//--单图片上传接口
	public static final String API_PENGYOUQUN_LIEBIAO	= SERVER_API+"getActionList";						//--朋友圈列表接口
	public static final String API_PENGYOUQUN_ZAN		= SERVER_API+"setActionLike";						//--朋友圈赞接口/取消赞接口
	public static final String API_PENGYOUQUN_PINGLUN	= SERVER_API+"setActionComment";					//--朋友圈评论/回复接口
	public static final String API_PENGYOUQUN_XINGQING	= SERVER_API+"getActionInfo";						//--朋友圈详情列表取得接口
	public static final String API_PENGYOUQUN_SHANCHU	= SERVER_API+"removeAction";						//--朋友圈删除接口
	public static final String API_PENGYOUQUN_ACTION_COUNT=SERVER_API+"getCommentCount";					//--朋友圈未读消息
	public static final String API_PENGYOUQUN_ACTION	= SERVER_API+"getCommentList";						//--用户消息列表取得接口
	public static final String API_PENGYOUQUN_ACTION_DELETE=SERVER_API+"deleteActionTemp";					//--用户消息列表删除接口
	public static final String API_BEIZHU_SHEZHI		= SERVER_API+"setMsgFriendComment";					//--好友备注设置
	public static final String API_BUKAN_PENGYOUQUAN	= SERVER_API+"getMyActionBlackList";				//--不看Ta看朋友圈列表接口
	public static final String API_BURANGKAN_PENGYOUQUAN= SERVER_API+"setShowMeAction";					//--不让Ta看我朋友圈列表接口
	public static final String API_PENGYOUQUN_GEREN= SERVER_API+"getMyActionList";					//--个人朋友圈列表取得
	

	
	//清空聊天记录
	public static final String API_LIAOTIAN_QINGKONG_FRIEND= SERVER_API+"setFriendChatNoAll";				//--聊天清空(好友)接口
	public static final String API_LIAOTIAN_QINGKONG_GROUP	= SERVER_API+"setGroupChatNoAll";				//--聊天清空（群消息）接口
	
	
	//消息广播
	public static final String BROADCAST_HAOYOU_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.haoyou_liebiao_refresh";
	/**
	 * Each action string starts with the app's package name so that it does not clash with another
	 * app's actions. Sender and receiver have to use the same constant for a broadcast to match.
	 */
	public static final String BROADCAST_PENGYOUQUAN_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh";
	public static final String BROADCAST_PENGYOUQUAN_GEREN_LIEBIAO_REFRESH = "com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh";
	public static final String BROADCAST_MSG_RECEIVE_PINGLUN = "com.elvorio.wsy.broadcast.receive_pinglun";
	public static final String BROADCAST_MSG_RECEIVE_ZAN = "com.elvorio.wsy.broadcast.receive_zan";
	public static final String BROADCAST_XINPENGYOU_SHENQING = "com.elvorio.wsy.broadcast.xinpengyou_shenqing";
	public static final String BROADCAST_YONGHU_HAOYOU_PAGE_CLOSE = "com.elvorio.wsy.broadcast.yonghu_haoyou_page_close";
	public static final String BROADCAST_YONGHU_TUANDUI_PAGE_CLOSE = "com.elvorio.wsy.broadcast.yonghu_tuandui_page_close";
	public static final String BROADCAST_WEB_CHANGEUSER = "com.elvorio.wsy.broadcast.web_changeuser";
	public static final String BROADCAST_SUCAI_REFRESH = "com.elvorio.wsy.broadcast.sucai_refresh";
	
	
}
