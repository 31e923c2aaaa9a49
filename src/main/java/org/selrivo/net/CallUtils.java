/*
 * Declares the client side of a form-posting HTTP API as Retrofit service interfaces, plus a table
 * of int codes whose names match them. Each nested interface has a single getCall method. Its
 * annotations tell Retrofit the relative path and how to encode the arguments: URL-encoded form
 * fields in most cases, multipart parts in three cases, and an arbitrary URL for one GET. A caller
 * builds a Retrofit instance with a base URL and gets an implementation with create on the chosen
 * interface class. It then calls getCall and runs the returned Call through execute or enqueue,
 * reading and closing the raw ResponseBody itself. The int codes drive no request here; they give
 * each request kind its own number for other code to tell requests or responses apart.
 */
package org.selrivo.net;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * Holds only static constants and nested interfaces. A constant and an interface can share a name
 * because Java keeps fields and types in separate namespaces, so CallUtils.getNewsInfo is the int
 * 73 while CallUtils.getNewsInfo.class is the service type passed to Retrofit's create.
 */
public class CallUtils {

    /**
     * These are compile-time constants, so each caller gets the literal value inlined when it
     * compiles, and renumbering one means recompiling every user. Values must stay distinct for a
     * switch or lookup over them to tell requests apart. They run 0 to 67, then 70 to 88, with no
     * repeats.
     */
    public static final int getResource=0;
    public static final int getAboutUs=1;
    public static final int saveFeedBack=2;
    public static final int setPhoneHidden=3;
    /**
     * The code 4 and the code 6 (updateUserInfoOne) both label interfaces that post to the same
     * updateUserInfo path. They differ only in whether type and content are sent from int or
     * String arguments.
     */
    public static final int updateUserInfo=4;
    public static final int updateIsRemindMaterialmessage=5;
    public static final int updateUserInfoOne=6;
    public static final int getMsgFriendBlackList=7;
    public static final int getFriendBlockList=8;
    public static final int getMyActionBlackList=9;
    public static final int setMsgFriendBlack=10;
    public static final int setBlockFriend=11;
    public static final int setShowMeAction=12;
    public static final int getCommentCount=13;
    public static final int setUserInfo=14;
    public static final int uploadUserImage=15;
    public static final int getConstantList=16;
    public static final int getAppDataInfo=17;
    public static final int loginUser=18;
    public static final int getHotNewsList=19;
    public static final int changeUserPass=20;
    public static final int logoutUser=21;
    /**
     * logoutUser2 is the only code with no same-named interface in this class; it just supplies
     * the number 22, distinct from logoutUser's 21.
     */
    public static final int logoutUser2=22;
    public static final int sendSMS=23;
    public static final int findUserPass=24;
    public static final int checkSmsCode=25;
    public static final int changeUserPhone=26;
    public static final int getMsgFriendList=27;
    public static final int requestMsgFriendList=28;
    public static final int permitAddMsgFriend=29;
    public static final int getUserInfo=30;
    public static final int setMsgFriendComment=31;
    public static final int setFriendChatNoAll=32;
    public static final int removeMyMsgFriend=33;
    public static final int setUserReport=34;
    public static final int setGroupReport=35;
    public static final int getMemberFromPhoneNums=36;
    public static final int getMemberByPhone=37;
    public static final int smsLoginUser=38;
    public static final int registerUser=39;
    public static final int getGroupList=40;
    public static final int getFriendList=41;
    public static final int makeMsgGroup=42;
    public static final int makeGroup=43;
    public static final int getGroupContactList=44;
    public static final int deleteGroupContact=45;
    public static final int getFriendInfo=46;
    public static final int getActionList=47;
    public static final int removeAction=48;
    public static final int setActionLike=49;
    public static final int setActionComment=50;
    public static final int createAction=51;
    public static final int getMyActionList=52;
    public static final int getActionInfo=53;
    public static final int getCommentList=54;
    public static final int deleteActionTemp=55;
    public static final int requestAddMsgFriend=56;
    public static final int getGroupInfo=57;
    public static final int addDelMsgGroupUser=58;
    public static final int addDelGroupUser=59;
    public static final int setGroupChatNoAll=60;
    public static final int setGroupName=61;
    public static final int setGroupNews=62;
    public static final int dissolveGroup=63;
    public static final int outGroup=64;
    public static final int getGroupMember=65;
    public static final int setFriendChatNoTake=66;
    public static final int setGroupChatNoTake=67;
    /**
     * Numbering skips from 67 to 70, so 68 and 69 are free; a new code placed there will not clash
     * with an existing one.
     */
    public static final int getFriendChatInfo=70;
    public static final int getGroupChatInfo=71;
    public static final int getPlatformMsgInfo=72;
    public static final int getNewsInfo=73;
    public static final int sendMsgFriend=74;
    public static final int sendMsgGroup=75;
    public static final int getFriendChatList=76;
    public static final int getGroupChatList=77;
    public static final int getFriendChatListMore=78;
    public static final int getGroupChatListMore=79;
    public static final int uploadMsgFile=80;
    public static final int uploadVideoThumb=81;
    public static final int getMenuList=82;
    public static final int getMsgPlatformList=83;
    public static final int getMsgPlatformListMore=84;
    /**
     * getNewsInfo2 (85) and getNewsInfo (73) label interfaces with identical fields that differ
     * only in the path posted to.
     */
    public static final int getNewsInfo2=85;
    public static final int sendMsgPlatform=86;
    /**
     * The final two codes match the image-code interfaces declared at the end of the class.
     */
    public static final int getImageValidateCode=87;
    public static final int imageCodeValidate=88;

    //■ 공지사항정보조회
    public interface getNewsInfo2 {
        @POST("getNewsInfo2")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("newsIdx") String newsIdx);
    }

    //■ 플랫폼메시지전송
    public interface sendMsgPlatform {
        /**
         * All seven fields are Strings, so the compiler cannot catch arguments in the wrong order.
         * For example, swapping content and extra still compiles and sends the message text under
         * the extra key. platformId and adminIdx come last here, where the friend and group
         * senders end with chatType and a target index.
         */
        @POST("sendMsgPlatform")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("type") String type,
                                    @Field("extra") String extra,
                                    @Field("platformId") String platformId,
                                    @Field("adminIdx") String adminIdx
        );
    }

    //■ 공지사항 목록조회
    public interface getMsgPlatformListMore {
        /**
         * The signature matches getMsgPlatformList and only the path differs. lastIdx and
         * installTime go out verbatim as text, so the caller decides which index the next batch
         * continues from.
         */
        @POST("getMsgPlatformListMore")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("platformId") String platformId,
                                    @Field("installTime") String installTime);
    }

    //■ 공지사항 목록조회
    public interface getMsgPlatformList {
        /**
         * Paging is driven by lastIdx and installTime rather than a pageNum, both passed through
         * as given strings alongside the platformId.
         */
        @POST("getMsgPlatformList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("platformId") String platformId,
                                    @Field("installTime") String installTime);
    }

    //■ 메뉴목록을 가져온다
    public interface getMenuList {
        /**
         * The menu request sends only the credentials and a platformId as form fields.
         */
        @POST("getMenuList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("platformId") String platformId);
    }

    //■ 동영상 썸네일을 올린다.
    public interface uploadVideoThumb {
        @Multipart
        @POST("uploadVideoThumb")
        Call<ResponseBody> getCall(@PartMap Map<String, RequestBody> args,
                                    @Part MultipartBody.Part file
        );
    }

    //■ 메시지파일들을 올린다.
    public interface uploadMsgFile {
        /**
         * Same shape as uploadVideoThumb, with only the path different. One file part goes per
         * call, so sending several files takes several calls, or a changed signature.
         */
        @Multipart
        @POST("uploadMsgFile")
        Call<ResponseBody> getCall(@PartMap Map<String, RequestBody> args,
                                    @Part MultipartBody.Part file
        );
    }

    //■ 그룹채팅목록을 더 가져온다
    public interface getGroupChatListMore {
        /**
         * Matches getGroupChatList field for field and differs only in path. Fields go in the
         * order userToken, installId, installTime, chatType, lastIdx, groupIdx, and the caller
         * must pass them in exactly that order, since all are Strings.
         */
        @POST("getGroupChatListMore")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("installTime") String installTime,
                                    @Field("chatType") String chatType,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("groupIdx") String groupIdx);
    }

    //■ 친구채팅목록을 더 가져온다
    public interface getFriendChatListMore {
        /**
         * Matches getFriendChatList apart from the path. The last field is senderIdx rather than
         * the groupIdx used by the group variants, so a friend conversation is picked by the other
         * user's index.
         */
        @POST("getFriendChatListMore")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("installTime") String installTime,
                                    @Field("chatType") String chatType,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("senderIdx") String senderIdx);
    }

    //■ 그룹채팅목록을 가져온다
    public interface getGroupChatList {
        /**
         * This is the group counterpart of getFriendChatList. The final field is groupIdx, and
         * lastIdx is passed through verbatim as the paging position.
         */
        @POST("getGroupChatList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("installTime") String installTime,
                                    @Field("chatType") String chatType,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("groupIdx") String groupIdx);
    }

    //■ 친구채팅목록을 가져온다
    public interface getFriendChatList {
        /**
         * The friend chat list uses the same six-field layout as the group list, ending in
         * senderIdx.
         */
        @POST("getFriendChatList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("installTime") String installTime,
                                    @Field("chatType") String chatType,
                                    @Field("lastIdx") String lastIdx,
                                    @Field("senderIdx") String senderIdx);
    }

    //■ 그룹메시지전송
    public interface sendMsgGroup {
        /**
         * The group sender has the same seven-String layout as sendMsgFriend, but ends in
         * groupIdx. Passing null for extra leaves that pair out of the form body rather than
         * sending an empty value.
         */
        @POST("sendMsgGroup")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("type") String type,
                                    @Field("extra") String extra,
                                    @Field("chatType") String chatType,
                                    @Field("groupIdx") String groupIdx);
    }

    //■ 친구메시지전송
    public interface sendMsgFriend {
        /**
         * Ends in receiverIdx, where sendMsgGroup ends in groupIdx. content, type and extra are
         * sent as text exactly as given, so any structured extra data must already be serialized
         * by the caller.
         */
        @POST("sendMsgFriend")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("type") String type,
                                    @Field("extra") String extra,
                                    @Field("chatType") String chatType,
                                    @Field("receiverIdx") String receiverIdx);
    }

    //■ 공지사항정보조회
    public interface getNewsInfo {
        /**
         * Three form fields: credentials plus newsIdx, identical in shape to getNewsInfo2.
         */
        @POST("getNewsInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("newsIdx") String newsIdx);
    }

    //■ 플랫폼메시지정보조회
    public interface getPlatformMsgInfo {
        /**
         * Looks up one platform message by msgIdx, scoped by the platformId sent beside it.
         */
        @POST("getPlatformMsgInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("msgIdx") String msgIdx,
                                    @Field("platformId") String platformId);
    }

    //■ 그룹채팅정보조회
    public interface getGroupChatInfo {
        /**
         * Sends msgIdx, groupIdx and chatType in that order. The friend counterpart has no peer
         * index at all, only msgIdx and chatType.
         */
        @POST("getGroupChatInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("msgIdx") String msgIdx,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 친구채팅정보조회
    public interface getFriendChatInfo {
        /**
         * Only msgIdx and chatType identify the message; no friend index is sent.
         */
        @POST("getFriendChatInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("msgIdx") String msgIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 그룹채팅 빠른거부 설정
    public interface setGroupChatNoTake {
        /**
         * Carries no groupIdx, only chatType and msgIdx, and matches setFriendChatNoTake apart
         * from the path.
         */
        @POST("setGroupChatNoTake")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("chatType") String chatType,
                                    @Field("msgIdx") String msgIdx);
    }

    //■ 친구채팅빠른거부설정
    public interface setFriendChatNoTake {
        /**
         * Same four fields as setGroupChatNoTake; the path alone chooses the friend variant.
         */
        @POST("setFriendChatNoTake")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("chatType") String chatType,
                                    @Field("msgIdx") String msgIdx);
    }

    //■ 그룹성원조회
    public interface getGroupMember {
        /**
         * getGroupMember, outGroup, dissolveGroup and getGroupInfo share the same four-field
         * signature, so the path in the chosen interface is the only thing that decides whether a
         * call reads, leaves or dissolves a group.
         */
        @POST("getGroupMember")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 그룹탈퇴
    public interface outGroup {
        /**
         * Same signature as getGroupMember; what happens is fixed by the outGroup path.
         */
        @POST("outGroup")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 그룹해산
    public interface dissolveGroup {
        /**
         * Same four fields as outGroup, posted to dissolveGroup instead.
         */
        @POST("dissolveGroup")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 알림설정
    public interface setGroupNews {
        /**
         * Adds a fifth field, groupNews, sent as the caller's string after the group index and
         * chatType.
         */
        @POST("setGroupNews")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType,
                                    @Field("groupNews") String groupNews);
    }

    //■ 그룹이름변경
    public interface setGroupName {
        /**
         * Same layout as setGroupNews, with groupName as the fifth field in place of groupNews.
         */
        @POST("setGroupName")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType,
                                    @Field("groupName") String groupName);
    }

    //■ 전체구성원 알림설정해제
    public interface setGroupChatNoAll {
        /**
         * Here chatType comes before groupIdx, the reverse of getGroupInfo and its siblings, so
         * copying a call site from one of those would send each value under the other's key.
         */
        @POST("setGroupChatNoAll")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("chatType") String chatType,
                                    @Field("groupIdx") String groupIdx);
    }

    //■ 그룹성원추가/탈퇴
    public interface addDelGroupUser {
        /**
         * idxList carries all member indices in one field, so the caller joins them into one
         * string in whatever format the server parses. delFlag is forwarded as text next to it.
         */
        @POST("addDelGroupUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("idxList") String idxList,
                                    @Field("delFlag") String delFlag);
    }

    //■ 메시지그룹성원추가/탈퇴
    public interface addDelMsgGroupUser {
        /**
         * Identical fields to addDelGroupUser; only the addDelMsgGroupUser path differs.
         */
        @POST("addDelMsgGroupUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("idxList") String idxList,
                                    @Field("delFlag") String delFlag);
    }

    //■ 그룹정보조회
    public interface getGroupInfo {
        /**
         * Reads group details from groupIdx and chatType, with the same signature as
         * getGroupMember.
         */
        @POST("getGroupInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 친구추가신청
    public interface requestAddMsgFriend {
        /**
         * platformId is the first parameter here, ahead of the credentials, unlike most
         * interfaces. Call sites must follow this order, because a swapped String still compiles.
         * checkInfo is sent verbatim as text.
         */
        @POST("requestAddMsgFriend")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("platformId") String platformId,
                                    @Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("checkInfo") String checkInfo);
    }

    //■ 영상기록 임시자료를 삭제한다
    public interface deleteActionTemp {
        /**
         * Only the credentials are sent; no action index is given.
         */
        @POST("deleteActionTemp")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 영상기록댓글들가져오기
    public interface getCommentList {
        /**
         * Paged only by pageNum; no action index is sent with the request.
         */
        @POST("getCommentList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("pageNum") String pageNum);
    }

    //■ 영상기록정보를 가져온다
    public interface getActionInfo {
        /**
         * Fetches one action by actionIdx, alongside the usual credential fields.
         */
        @POST("getActionInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("actionIdx") String actionIdx);
    }

    //■ 특정 사용자가 등록한 영상기록들을 가져온다
    public interface getMyActionList {
        /**
         * targetIdx selects whose actions are listed and pageNum selects the page, both sent as
         * text.
         */
        @POST("getMyActionList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("targetIdx") String targetIdx,
                                    @Field("pageNum") String pageNum);
    }

    //■ 영상기록을 생성한다
    public interface createAction {
        /**
         * images is a single String field, so any list of images must be joined by the caller
         * before the call.
         */
        @POST("createAction")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("images") String images);
    }

    //■ 영상기록관련 댓글달기
    public interface setActionComment {
        /**
         * toUserIdx is sent between actionIdx and content; all five are Strings and are placed by
         * position.
         */
        @POST("setActionComment")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("actionIdx") String actionIdx,
                                    @Field("toUserIdx") String toUserIdx,
                                    @Field("content") String content);
    }

    //■ 영상기록 좋아요 설정 or 취소
    public interface setActionLike {
        /**
         * One path serves both setting and clearing; the type field is forwarded as text for the
         * server to tell them apart.
         */
        @POST("setActionLike")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("actionIdx") String actionIdx,
                                    @Field("type") String type);
    }

    //■ 특정한 영상기록을 삭제한다
    public interface removeAction {
        /**
         * Deletes by actionIdx; the request shape matches getActionInfo, with only the path
         * different.
         */
        @POST("removeAction")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("actionIdx") String actionIdx);
    }

    //■ 영상기록들을 가져온다
    public interface getActionList {
        /**
         * Paged by pageNum only, with the same three fields as getCommentList.
         */
        @POST("getActionList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("pageNum") String pageNum);
    }

    //■ 친구정보를 가져온다.
    public interface getFriendInfo {
        /**
         * Looks up one friend by friendIdx along with the credentials.
         */
        @POST("getFriendInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx);
    }

    //■ 그룹연락처삭제
    public interface deleteGroupContact {
        /**
         * Deletes by groupIdx; no chatType is sent, unlike the group chat calls.
         */
        @POST("deleteGroupContact")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupIdx") String groupIdx);
    }

    //■ 그룹연락처조회
    public interface getGroupContactList {
        /**
         * Only the credentials are sent; the list is not paged.
         */
        @POST("getGroupContactList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 그룹을 만든다
    public interface makeGroup {
        /**
         * Same fields as makeMsgGroup, posted to makeGroup. idxList is one pre-joined string of
         * member indices.
         */
        @POST("makeGroup")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupName") String groupName,
                                    @Field("idxList") String idxList);
    }

    //■ 메시지그룹을 만든다
    public interface makeMsgGroup {
        /**
         * Same fields as makeGroup; only the makeMsgGroup path differs.
         */
        @POST("makeMsgGroup")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("groupName") String groupName,
                                    @Field("idxList") String idxList);
    }

    //■ 자기의친구목록
    public interface getFriendList {
        /**
         * Adds platformId beside the credentials, where getMsgFriendList sends only the
         * credentials.
         */
        @POST("getFriendList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("platformId") String platformId);
    }

    //■ 그룹목록가져오기
    public interface getGroupList {
        /**
         * Filters groups by chatType, sent as text.
         */
        @POST("getGroupList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("chatType") String chatType);
    }

    //■ 회원가입
    public interface registerUser {
        /**
         * No userToken is sent, so the call can be made before any token exists. smsCode and smsId
         * travel together with the phone, and suggest is passed through as given.
         */
        @POST("registerUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("nickname") String nickname,
                                    @Field("pass") String pass,
                                    @Field("smsCode") String smsCode,
                                    @Field("smsId") String smsId,
                                    @Field("suggest") String suggest,
                                    @Field("installId") String installId,
                                    @Field("platformId") String platformId);
    }

    //■ SMS코드로그인
    public interface smsLoginUser {
        /**
         * Sends phone, smsCode and smsId without a userToken or password.
         */
        @POST("smsLoginUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("smsCode") String smsCode,
                                    @Field("smsId") String smsId,
                                    @Field("installId") String installId,
                                    @Field("platformId") String platformId);
    }

    //■ 전화번호로 회원정보를 얻는다
    public interface getMemberByPhone {
        /**
         * The field is named phoneNum here, not phone as in the login and SMS calls, so the server
         * reads it under that key.
         */
        @POST("getMemberByPhone")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("phoneNum") String phoneNum,
                                    @Field("platformId") String platformId);
    }

    //■ 전화번호목록으로 회원정보를 얻는다
    public interface getMemberFromPhoneNums {
        /**
         * phoneNums is one string field, so a batch of numbers must be joined by the caller before
         * sending.
         */
        @POST("getMemberFromPhoneNums")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("phoneNums") String phoneNums,
                                    @Field("platformId") String platformId);
    }

    //■ 그룹에 대한 신고
    public interface setGroupReport {
        /**
         * Sends the report text with the groupIdx and chatType of the group being reported.
         */
        @POST("setGroupReport")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("groupIdx") String groupIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 유저신고
    public interface setUserReport {
        /**
         * The user report uses friendIdx as the target, after the content field.
         */
        @POST("setUserReport")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("content") String content,
                                    @Field("friendIdx") String friendIdx);
    }

    //■ 친구삭제
    public interface removeMyMsgFriend {
        /**
         * Removes by friendIdx along with the credentials.
         */
        @POST("removeMyMsgFriend")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx);
    }

    //■ 알림없음
    public interface setFriendChatNoAll {
        /**
         * friendIdx precedes chatType here; both are passed by position as Strings.
         */
        @POST("setFriendChatNoAll")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("chatType") String chatType);
    }

    //■ 친구메모변경
    public interface setMsgFriendComment {
        /**
         * comment is the free text stored for friendIdx, sent verbatim.
         */
        @POST("setMsgFriendComment")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("comment") String comment);
    }

    //■ 사용자정보를 얻는다.
    public interface getUserInfo {
        /**
         * targetIdx selects the user; the same key name is used by getMyActionList.
         */
        @POST("getUserInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("targetIdx") String targetIdx);
    }

    //■ 친구신청에 대한 허가
    public interface permitAddMsgFriend {
        /**
         * Like requestAddMsgFriend, platformId leads the parameter list, then the credentials and
         * friendIdx.
         */
        @POST("permitAddMsgFriend")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("platformId") String platformId,
                                    @Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx);
    }

    //■ 친구신청목록을 가져온다
    public interface requestMsgFriendList {
        /**
         * Only credentials; the returned list is not paged.
         */
        @POST("requestMsgFriendList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 친구목록을 가져온다
    public interface getMsgFriendList {
        /**
         * Only credentials, unlike getFriendList, which also sends platformId.
         */
        @POST("getMsgFriendList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 전화번호변경
    public interface changeUserPhone {
        /**
         * The new phone goes with smsCode and smsId from the SMS step, plus the credentials and
         * platformId.
         */
        @POST("changeUserPhone")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("smsCode") String smsCode,
                                    @Field("smsId") String smsId,
                                    @Field("phone") String phone,
                                    @Field("platformId") String platformId);
    }

    //■ SMS인증
    public interface checkSmsCode {
        /**
         * Sends the phone, platformId, smsCode and smsId without any userToken.
         */
        @POST("checkSmsCode")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("platformId") String platformId,
                                    @Field("smsCode") String smsCode,
                                    @Field("smsId") String smsId);
    }

    //■ 비밀번호를 재설정한다.
    public interface findUserPass {
        /**
         * Resets by phone, using pass plus the SMS pair, without a userToken.
         */
        @POST("findUserPass")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("pass") String pass,
                                    @Field("smsCode") String smsCode,
                                    @Field("smsId") String smsId,
                                    @Field("platformId") String platformId);
    }

    //■ SMS코드발송
    public interface sendSMS {
        /**
         * Extra fields from the map are appended after phone and platformId. Retrofit throws on a
         * null map, null key or null value, so pass an empty map when there is nothing extra. A
         * key equal to phone or platformId is sent as a second pair rather than replacing the
         * first.
         */
        @POST("sendSMS")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("platformId") String platformId,
                                    @FieldMap Map<String,String> map
        );
    }

    //■ 회원로그아웃
    public interface logoutUser {
        /**
         * Sends just the token and installId to end the session.
         */
        @POST("logoutUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 비밀번호를 수정한다.
    public interface changeUserPass {
        /**
         * Both userPass and pass are sent as separate fields in this parameter order, with
         * installId last.
         */
        @POST("changeUserPass")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("userPass") String userPass,
                                    @Field("pass") String pass,
                                    @Field("installId") String installId);
    }

    //■ 뉴스목록을 가져온다.
    public interface getHotNewsList {
        /**
         * Paged by pageNum and scoped by platformId.
         */
        @POST("getHotNewsList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("pageNum") String pageNum,
                                    @Field("platformId") String platformId);
    }

    //■ 회원로그인
    public interface loginUser {
        /**
         * Sends the password as a plain form field in the request body; installId and platformId
         * go with it.
         */
        @POST("loginUser")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("phone") String phone,
                                    @Field("pass") String pass,
                                    @Field("installId") String installId,
                                    @Field("platformId") String platformId);
    }

    //■ 앱정보를 가져온다.
    public interface getAppDataInfo {
        /**
         * The only field is named platformIdx, not platformId, and no credentials are sent.
         */
        @POST("getAppDataInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("platformIdx") String platformIdx);
    }

    //■ 상수목록을 가져온다.
    public interface getConstantList {
        /**
         * Sends userToken without installId, unlike most authenticated calls here.
         */
        @POST("getConstantList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("type") String type);
    }

    //■ 유저이미지를 올린다
    public interface uploadUserImage {
        /**
         * Each named String part is turned into a part body by the request-body converter
         * registered on the Retrofit instance, so what the server receives depends on that
         * converter. Without a String converter, Retrofit fails when it parses this method. The
         * file part supplies its own name.
         */
        @Multipart
        @POST("uploadUserImage")
        Call<ResponseBody> getCall(@Part("userToken") String userToken,
                                    @Part("installId") String installId,
                                    @Part("type") String type,
                                    @Part MultipartBody.Part file
        );
    }

    //■ 유저정보수정
    public interface setUserInfo {
        /**
         * The map's entries follow the credentials as extra form pairs, so one call can change any
         * set of fields. A null map, key or value makes Retrofit throw.
         */
        @POST("setUserInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @FieldMap Map<String, String> args);
    }

    //■ 댓글개수를 얻는다
    public interface getCommentCount {
        /**
         * Only credentials are sent; the count comes back in the body.
         */
        @POST("getCommentCount")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 나의 영상기록 보이기 설정
    public interface setShowMeAction {
        /**
         * isShowMe is forwarded as text for the given friendIdx.
         */
        @POST("setShowMeAction")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("isShowMe") String isShowMe);
    }

    //■ 친구차단을 설정한다
    public interface setBlockFriend {
        /**
         * state is forwarded as text for the given friendIdx.
         */
        @POST("setBlockFriend")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("state") String state);
    }

    //■ 친구 블랙리스트를 설정한다
    public interface setMsgFriendBlack {
        /**
         * isBlack is forwarded as text for the given friendIdx.
         */
        @POST("setMsgFriendBlack")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("friendIdx") String friendIdx,
                                    @Field("isBlack") String isBlack);
    }

    //■ 영상기록차단목록
    public interface getMyActionBlackList {
        /**
         * Only credentials are sent; there is no paging.
         */
        @POST("getMyActionBlackList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 친구차단목록가져오기
    public interface getFriendBlockList {
        /**
         * Only credentials are sent, the same as getMyActionBlackList.
         */
        @POST("getFriendBlockList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 친구 블랙리스트 목록
    public interface getMsgFriendBlackList {
        /**
         * Only credentials are sent, on the getMsgFriendBlackList path.
         */
        @POST("getMsgFriendBlackList")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId);
    }

    //■ 유저단건정보수정
    public interface updateUserInfoOne {
        /**
         * Posts to the same updateUserInfo path as updateUserInfo, but type and content are
         * Strings. This allows non-numeric content that the int version cannot carry.
         */
        @POST("updateUserInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("type") String type,
                                    @Field("content") String content);
    }

    //■ 자료메시지 알림여부를 설정한다.
    public interface updateIsRemindMaterialmessage {
        /**
         * Sends both userIdx and platformIdx alongside the token, and the flag value as text under
         * isRemindMaterialMessage.
         */
        @POST("updateIsRemindMaterialmessage")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("userIdx") String userIdx,
                                    @Field("platformIdx") String platformIdx,
                                    @Field("isRemindMaterialMessage") String isRemindMaterialMessage);
    }

    //■ 유저정보수정
    public interface updateUserInfo {
        /**
         * int fields are converted to text before encoding, so type 2 and content 1 go out as
         * type=2&content=1. Being primitives, they can never be null and are always present in the
         * body.
         */
        @POST("updateUserInfo")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("type") int type,
                                    @Field("content") int content);
    }

    //■ 유저전화번호숨기기
    public interface setPhoneHidden {
        /**
         * security is an int, so it is always sent, as its decimal text.
         */
        @POST("setPhoneHidden")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userToken") String userToken,
                                    @Field("installId") String installId,
                                    @Field("security") int security);
    }

    //■ 건의한다
    public interface saveFeedBack {
        /**
         * Identifies the sender by userId rather than by userToken and installId. imageList is one
         * pre-joined string.
         */
        @POST("saveFeedBack")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("content") String content,
                                    @Field("imageList") String imageList,
                                    @Field("userId") String userId,
                                    @Field("platformId") String platformId);
    }

    //■ 소개정보를 가져온다
    public interface getAboutUs {
        /**
         * Only platformIdx is sent, as with getAppDataInfo.
         */
        @POST("getAboutUs")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("platformIdx") String platformIdx);
    }

    //※ 임의의 URL 자원을 가져온다
    public interface getResource {
        /**
         * The whole target comes from the url argument. An absolute URL replaces the base URL
         * entirely, while a relative one is resolved against it, so the same interface can fetch
         * from any host.
         */
        @GET
        Call<ResponseBody> getCall(@Url String url);
    }


    //이미지코드 가져오기
    public interface getImageValidateCode {
        /**
         * Sends the phone under userPhone, not phone. sendType is forwarded as text with
         * platformId.
         */
        @POST("getImageValidateCode")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userPhone") String userPhone,
                                   @Field("platformId") String platformId,
                                   @Field("sendType") String sendType
        );
    }

    //이미지코드 확인
    public interface imageCodeValidate {
        /**
         * Sends the user's imageCode between userPhone and platformId. The order differs from
         * getImageValidateCode, so call sites must follow this signature.
         */
        @POST("imageCodeValidate")
        @FormUrlEncoded
        Call<ResponseBody> getCall(@Field("userPhone") String userPhone,
                                   @Field("imageCode") String imageCode,
                                   @Field("platformId") String platformId,
                                   @Field("sendType") String sendType
        );
    }
}
