/*
 * Tests the moments feed through its own pages against the in-process backend, logged in as me
 * with a friend. Posts are made either through the publish page or directly with post(). Outcomes
 * are read back from the server with getActionList or info(), each as a given user's token. Views
 * inside feed rows are reached by tags made of a name and row index, such as zan_0 for row 0's
 * like button. List sizes are awaited with rows(), which leaves out header and footer views, and
 * image picks and crops are answered with receiveResult and back().
 */
package com.elvorio.wsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.items.ImgInfo;
import com.elvorio.wsy.pengyouqun.PengyouquanFabuActivity;
import com.elvorio.wsy.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.wsy.pengyouqun.PengyouquanImageActivity;
import com.elvorio.wsy.pengyouqun.PengyouquanMainActivity;
import com.elvorio.wsy.pengyouqun.PengyouquanNewsListActivity;
import com.elvorio.wsy.pengyouqun.PengyouquanXiangqingActivity;
import com.elvorio.wsy.wode.WodeMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.crop.CropImage;
import org.selrivo.net.CallUtils;

// 朋友圈 (42-47): 发表、浏览、赞、评论与回复、通知、详情、删除、个人相册、看图、换封面, 经应用自己的界面, 对着进程内的替代后台
@RunWith(RobolectricTestRunner.class)
public class MomentsTest extends ServerTestSupport {

	@Before
	public void setUp() throws Exception {
		logInWithFriend();
	}

	// 我 ▸ 朋友圈 ▸ 相机: 选两张图, 写字, 发送; 图先上传, 好友的朋友圈里有这条
	@Test
	public void postTextAndTwoImages() throws Exception {
		// Reaches the feed the way a user does, from the "me" page.
		WodeMainActivity wode = open(WodeMainActivity.class);
		wode.findViewById(R.id.llFriend).performClick();
		PengyouquanMainActivity main = open(next(wode));
		main.findViewById(R.id.loOption).performClick();
		// The feed's camera button opens the selector first. Two 40x30 pictures are fed back, and
		// the publish page then opens with them.
		shadowOf(main).receiveResult(next(main), Activity.RESULT_OK, picked(picture(), picture()));
		PengyouquanFabuActivity fabu = open(next(main));
		((EditText) fabu.findViewById(R.id.etCont)).setText("春游");
		fabu.findViewById(R.id.loOption).performClick();
		// The test treats the page finishing as the sign that posting completed.
		await(fabu::isFinishing);
		// Reads the friend's feed with the friend's token. Its first item must be this post, with
		// two comma-separated image paths.
		JSONObject seen = list(api(CallUtils.getActionList.class).getCall(token(friend), "", "1")).getJSONObject(0);
		assertEquals("春游", seen.getString("content"));
		assertEquals(2, seen.getString("imagePath").split(",").length);
	}

	// 出错: 没字没图不发表
	@Test
	public void emptyMomentIsNotPosted() throws Exception {
		PengyouquanFabuActivity fabu = open(new Intent(app, PengyouquanFabuActivity.class).putExtra("IT_KEY_FROME_TYPE", 1));
		fabu.findViewById(R.id.loOption).performClick();
		idle();
		// The "enter content" toast must show, the page must stay open, and my feed must stay
		// empty.
		assertEquals(app.getString(R.string.msg_qingshuru_neirong), ShadowToast.getTextOfLatestToast());
		assertFalse(fabu.isFinishing());
		assertEquals(0, list(api(CallUtils.getActionList.class).getCall(token(me), "", "1")).size());
	}

	// 出错: 再开相册全都不选, 图清空, 加号还在能再选
	@Test
	public void emptyAlbumPickKeepsPlus() throws Exception {
		ImgInfo img = new ImgInfo();
		img.filePath = picture();
		// Starts the publish page with one picture already passed in IT_KEY_ARRAY.
		PengyouquanFabuActivity fabu = open(new Intent(app, PengyouquanFabuActivity.class).putExtra("IT_KEY_FROME_TYPE", 0).putExtra("IT_KEY_ARRAY", new ArrayList<>(Arrays.asList(img))));
		View images = fabu.findViewById(R.id.liImgList);
		// With one image present, the view tagged "1" is the one that opens the selector.
		images.findViewWithTag("1").performClick();
		// An OK result with an empty path list clears the images.
		shadowOf(fabu).receiveResult(next(fabu, MultiImageSelectorActivity.class), Activity.RESULT_OK, picked());
		// After clearing, the view tagged "0" must still open the selector, so next() asserts
		// another selector launch.
		images.findViewWithTag("0").performClick();
		next(fabu, MultiImageSelectorActivity.class);
	}

	// 好友在朋友圈看到我的说说, 赞并评论
	@Test
	public void friendBrowsesLikesAndComments() throws Exception {
		long id = post("春游", "");
		logIn(friend);
		PengyouquanMainActivity main = open(PengyouquanMainActivity.class);
		View list = main.findViewById(R.id.lvList);
		// Waits until the feed has rendered row 0's like button.
		await(() -> list.findViewWithTag("zan_0") != null);
		// The like button's parent row holds the post text, which confirms row 0 is my post.
		assertEquals("春游", ((TextView) ((View) list.findViewWithTag("zan_0").getParent()).findViewById(R.id.tvNeirong)).getText().toString());
		list.findViewWithTag("zan_0").performClick();
		list.findViewWithTag("pinglun_0").performClick();
		((EditText) main.findViewById(R.id.etContent)).setText("好看");
		main.findViewById(R.id.tvSend).performClick();
		// Row 0's comment list must show one comment, prefixed with the commenter's name. The
		// server must also show one like and the comment in reviewList.
		ViewGroup comments = (ViewGroup) list.findViewWithTag("pinglunliebiao_0");
		await(() -> comments.getChildCount() == 1 && info(id).getIntValue("likeCount") == 1);
		assertEquals("好友: 好看", ((TextView) comments.getChildAt(0).findViewById(R.id.tvComment)).getText().toString());
		assertEquals("好看", info(id).getJSONArray("reviewList").getJSONObject(0).getString("content"));
	}

	// 点封面, 选图, 在裁剪页按 720:450 裁好, 上传为我的朋友圈封面
	@Test
	public void coverIsCroppedAndUploaded() throws Exception {
		PengyouquanMainActivity main = open(PengyouquanMainActivity.class);
		main.findViewById(R.id.reHeaderFrame).performClick();
		// After one picked picture the feed opens the crop page, whose intent is kept for back().
		shadowOf(main).receiveResult(next(main), Activity.RESULT_OK, picked(picture()));
		Intent it = next(main);
		CropImage crop = open(it);
		crop.findViewById(R.id.save).performClick();
		back(main, it, crop);
		// Polls the uploaded cover over HTTP. Read errors mean it is not there yet, so the loop
		// just continues.
		URL cover = new URL(server.url() + "YAChatManage/resources/uploads/user/" + idx(me) + "/photo_action.png");
		BufferedImage[] img = new BufferedImage[1];
		await(() -> {
			try { return (img[0] = ImageIO.read(cover)) != null; } catch (Exception e) { return false; }
		});
		// At 720:450 a 40-wide image keeps width 40 and gets height 40 * 450 / 720 = 25.
		assertEquals(40, img[0].getWidth()); // 40x30 的图裁成 40x25
		assertEquals(25, img[0].getHeight());
	}

	// 我看到赞和评论的通知, 打开详情, 回复好友, 再删掉这条; 通知可清空
	@Test
	public void notificationOpensDetailToReplyAndDelete() throws Exception {
		long id = post("春游", "");
		// The friend likes and comments through the API, which gives me two notifications.
		call(api(CallUtils.setActionLike.class).getCall(token(friend), "", id + "", "1"));
		call(api(CallUtils.setActionComment.class).getCall(token(friend), "", id + "", "0", "好看"));
		PengyouquanMainActivity main = open(PengyouquanMainActivity.class);
		View xiaoxi = main.findViewById(R.id.reXiaoxi);
		await(() -> xiaoxi.getVisibility() == View.VISIBLE);
		// The badge counts both: one like plus one comment.
		assertEquals("2", ((TextView) main.findViewById(R.id.tvItemBadge)).getText().toString());
		xiaoxi.performClick();
		PengyouquanNewsListActivity news = open(next(main));
		ListView lv = ((PullToRefreshListView) news.findViewById(R.id.lvList)).getRefreshableView();
		await(() -> rows(lv) == 2);
		// Position getHeaderViewsCount() is the first data row below the pull-to-refresh header.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		PengyouquanXiangqingActivity detail = open(next(news));
		// The options button on the notifications page clears them all, leaving zero rows.
		news.findViewById(R.id.loOption).performClick();
		await(() -> rows(lv) == 0);

		View list = detail.findViewById(R.id.lvList);
		await(() -> list.findViewWithTag("pinglunliebiao_0") != null);
		((ViewGroup) list.findViewWithTag("pinglunliebiao_0")).getChildAt(0).performClick();
		// Tapping the friend's comment turned the input into a reply to the friend, shown as its
		// hint.
		assertEquals("@好友:", ((EditText) detail.findViewById(R.id.etContent)).getHint().toString());
		((EditText) detail.findViewById(R.id.etContent)).setText("谢谢");
		detail.findViewById(R.id.tvSend).performClick();
		await(() -> info(id).getJSONArray("reviewList").size() == 2);
		// The reply is the second review, and it is addressed to the friend.
		assertEquals(idx(friend), info(id).getJSONArray("reviewList").getJSONObject(1).getLongValue("toUserIdx"));
		// Deleting needs the confirmation dialog. The detail page then closes, and the test
		// expects info() to give result "-2".
		list.findViewWithTag("shanchu_0").performClick();
		confirm();
		await(detail::isFinishing);
		assertEquals("-2", info(id).getString("result"));
	}

	// 个人相册里有图的说说看大图 (赞、保存、去详情), 没图的直接去详情
	@Test
	public void personalAlbumPhotosAndDetail() throws Exception {
		// plain is posted first; withImg is posted second, with one server image path.
		long plain = post("无图", ""), withImg = post("有图", "images/splash.png");
		PengyouquanGerenActivity geren = open(new Intent(app, PengyouquanGerenActivity.class).putExtra("IT_KEY_IDX", idx(me)).putExtra("IT_KEY_1", "我"));
		ListView lv = (ListView) geren.findViewById(R.id.lvList);
		await(() -> rows(lv) == 3); // 自己的第一页: 加号 + 两条
		// The first data row is the plus, which opens the selector.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		next(geren, MultiImageSelectorActivity.class);
		// The later post is expected above the earlier one: row +1 is withImg and row +2 is plain.
		// A post without images opens its detail directly.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 2, 0);
		assertEquals(plain, next(geren).getLongExtra("IT_KEY_IDX", 0));
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
		PengyouquanImageActivity photos = open(next(geren));
		assertEquals("有图", ((TextView) photos.findViewById(R.id.tvContent)).getText().toString());
		// Liking from the photo page must set isLike for me on the server.
		photos.findViewById(R.id.ivZan).performClick();
		await(() -> info(withImg).getIntValue("isLike") == 1);
		photos.findViewById(R.id.loOption).performClick();
		// String.valueOf turns a missing toast into "null", so the check keeps waiting instead of
		// throwing.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.msg_tupian_yibaocundao)));
		photos.findViewById(R.id.tvXiangqing).performClick();
		assertEquals(withImg, next(photos).getLongExtra("IT_KEY_IDX", 0));
	}

	long post(String content, String images) {
		return call(api(CallUtils.createAction.class).getCall(token(me), "", content, images)).getLongValue("actionIdx");
	}

	JSONObject info(long id) {
		JSONObject r = call(api(CallUtils.getActionInfo.class).getCall(token(me), "", id + ""));
		// An existing post's fields sit under "info". Otherwise the whole reply is returned, so a
		// result code outside info can still be read.
		return r.containsKey("info") ? r.getJSONObject("info") : r;
	}
}
