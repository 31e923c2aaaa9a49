/*
 * Profile screen for the signed-in user, showing the fields of the shared myglobal.user. Text
 * fields, industry, constellation and location open editor screens, and their OK result only
 * triggers MyUtil.saveUserInfo. Sex and marriage go through dialogs whose option clicks come back
 * to onClick and call the updateUserInfoOne API. The avatar goes through the picker, then
 * CropImage, then a multipart upload. Both network paths report to one handler, which tells them
 * apart by type 6 or 15, updates local state on success and calls initData to redraw.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.dlg.MarryDialog;
import com.elvorio.wsy.dlg.SexDialog;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;

/**
 * 我的个人信息: 头像、昵称、签名、交友宣言、行业、星座、地区、性别、婚姻状况、相册
 */
public class MyInfoActivity extends MyBaseActivity2 {
	/**
	 * REQ_EDIT is shared by every editor screen because each OK result is handled the same way;
	 * REQ_GALLERY and REQ_CROP mark the two steps of the avatar chain, picker first, then cropper.
	 */
	private final int REQ_EDIT = 1, REQ_GALLERY = 101, REQ_CROP = 102;

	// 性别/婚姻 提交中的 updateUserInfo type ("1" 性别, "2" 婚姻) 与值
	String upType = "";
	/**
	 * Stored by setOne before the request and read by the handler's type 6 branch, so the local
	 * user changes only after the server answers with result 1; the reply applies whichever pair
	 * was stored last.
	 */
	int upVal = 0;

	/**
	 * Registers this activity as click listener for the back button and all ten rows, and hides
	 * the waiting overlay that showWaitingView later reveals during requests.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);

		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_geren_xinxi);
		for (int id : new int[] {R.id.llPhoto, R.id.llName, R.id.llSign, R.id.llSendSay, R.id.llIndustry, R.id.llStar,
				R.id.llLocation, R.id.llSex, R.id.llMarry, R.id.llAlbum})
			findViewById(id).setOnClickListener(this);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.setVisibility(View.GONE);
	}

	/**
	 * initData runs here rather than once in onCreate, so the screen is rebuilt each time it
	 * returns to the front, including after the picker, cropper and editor screens close.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 各子页面保存成功后已改好 myglobal.user
		initData();
	}

	/**
	 * Fills every row from myglobal.user; called from onResume and at the end of each successful
	 * handler reply.
	 */
	void initData() {
		showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), (ImageView) findViewById(R.id.ivPhoto), optionsPortrait, 0);
		((TextView) findViewById(R.id.tvName)).setText(myglobal.user.getUserName());
		((TextView) findViewById(R.id.tvSign)).setText(myglobal.user.getUserSign());
		((TextView) findViewById(R.id.tvSendSay)).setText(myglobal.user.getSendSay());
		((TextView) findViewById(R.id.tvIndustry)).setText(myglobal.user.getIndustryName());
		((TextView) findViewById(R.id.tvStar)).setText(myglobal.user.getConstellationName());
		((TextView) findViewById(R.id.tvLocation)).setText(myglobal.user.getComefrom());
		((TextView) findViewById(R.id.tvSex)).setText(UtilsMe.getSex(mContext, myglobal.user.getUserSex()));
		((TextView) findViewById(R.id.tvMarry)).setText(UtilsMe.getMarryState(mContext, myglobal.user.getMarryState()));

		LinearLayout liAlbum = (LinearLayout) findViewById(R.id.liAlbum);
		// Cleared first because initData runs repeatedly; without it each call would append
		// another set of thumbnails.
		liAlbum.removeAllViews();
		// userImages is a comma-separated list; only the first three slots are read, and empty
		// entries are skipped but still use up a slot, so ",a.jpg,b.jpg,c.jpg" shows just a.jpg
		// and b.jpg.
		String[] arrImg = myglobal.user.getUserImages().split(",");
		for (int i = 0; i < arrImg.length && i < 3; i++) {
			if (arrImg[i].length() == 0) continue;
			ImageView iv = new ImageView(mContext);
			// Each thumbnail is a 60dp square, converted to pixels for the current density.
			liAlbum.addView(iv, MyUtil.dip2px(mContext, 60), MyUtil.dip2px(mContext, 60));
			showImageByLoader(UtilsMe.getUserBannerURL(myglobal.user.getUserIdx(), arrImg[i]), iv, optionsPortrait, 0);
		}
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// Avatar step one: a single-selection picker with a camera option, whose result arrives as
		// REQ_GALLERY.
		case R.id.llPhoto:
			it = new Intent(mContext, MultiImageSelectorActivity.class);
			it.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
			it.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
			it.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
			startActivityForResult(it, REQ_GALLERY);
			break;
		case R.id.llName:
			editText(WodeEditTextActivity.EDIT_NICKNAME, myglobal.user.getUserName());
			break;
		case R.id.llSendSay:
			editText(WodeEditTextActivity.EDIT_FRIEND_SEND, myglobal.user.getSendSay());
			break;
		case R.id.llSign:
			editText(WodeEditTextActivity.EDIT_USER_SIGN, myglobal.user.getUserSign());
			break;
		// Industry and constellation share one selector screen, told apart by SEL_TYPE and started
		// with the matching current index.
		case R.id.llIndustry:
		case R.id.llStar:
			boolean bStar = v.getId() == R.id.llStar;
			it = new Intent(mContext, WodeSelOccupationActivity.class);
			it.putExtra(WodeSelOccupationActivity.SEL_TYPE, bStar ? WodeSelOccupationActivity.SEL_STAR : WodeSelOccupationActivity.SEL_INDUSTRY);
			it.putExtra(WodeSelOccupationActivity.CUR_IDX, bStar ? myglobal.user.getConstellationIdx() : myglobal.user.getIndustryIdx());
			startActivityForResult(it, REQ_EDIT);
			break;
		case R.id.llLocation:
			it = new Intent(mContext, EditLocationActivity.class);
			it.putExtra("nowLocation", myglobal.user.getComefrom());
			startActivityForResult(it, REQ_EDIT);
			break;
		case R.id.llSex:
			// The dialog receives this activity as listener, so its option views report through
			// the cases at the end of this switch.
			new SexDialog(this, R.style.DialogSlideAnim, this, myglobal.user.getUserSex()).show();
			break;
		case R.id.llMarry:
			new MarryDialog(this, R.style.DialogSlideAnim, this, myglobal.user.getMarryState()).show();
			break;
		case R.id.llAlbum:
			it = new Intent(mContext, MyAlbumActivity.class);
			it.putExtra("isFromYonghuZhiliao", false);
			it.putExtra("userImages", myglobal.user.getUserImages());
			it.putExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
			startActivity(it);
			break;
		// 性别、婚姻对话框的选项
		case R.id.man_sex_dialog_tv:
			// Sex options send type "1" with 1 or 0.
			setOne("1", 1);
			break;
		case R.id.woman_sex_dialog_tv:
			setOne("1", 0);
			break;
		// Despite their _sex_ ids, these three send type "2", the marriage field, with values 0, 1
		// and 2.
		case R.id.secrecy_sex_dialog_tv:
			setOne("2", 0);
			break;
		case R.id.single_sex_dialog_tv:
			setOne("2", 1);
			break;
		case R.id.marry_sex_dialog_tv:
			setOne("2", 2);
			break;
		}
	}

	/**
	 * Opens the shared text editor with the field code and its current text; its OK result comes
	 * back as REQ_EDIT.
	 */
	void editText(int type, String cont) {
		Intent it = new Intent(mContext, WodeEditTextActivity.class);
		it.putExtra(WodeEditTextActivity.EDIT_TYPE, type);
		it.putExtra(WodeEditTextActivity.EDIT_CONT, cont);
		startActivityForResult(it, REQ_EDIT);
	}

	/**
	 * Request type 6 is the tag the handler checks. The install id sent along is the push client
	 * id that GetuiPushIntentService stores under wsy_getui_cid. The waiting view shown here is
	 * hidden by the handler on any reply.
	 */
	void setOne(String type, int val) {
		upType = type;
		upVal = val;
		CallUtils.updateUserInfoOne api = RetrofitUtils.createApi(this, CallUtils.updateUserInfoOne.class);
		RetrofitUtils.Request(mContext, 6, api.getCall(myglobal.user.getUserToken(),
				MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), type, "" + val), handler);
		showWaitingView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen, including a cropper that could not decode or save, changes
		// nothing.
		if (resultCode != RESULT_OK) return;
		if (requestCode == REQ_EDIT) {
			// Persists the user record; the redraw itself happens in onResume.
			MyUtil.saveUserInfo(mContext);
		} else if (requestCode == REQ_GALLERY) {
			ArrayList<String> arrSel = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			// Nothing selected means the avatar chain stops here.
			if (arrSel == null || arrSel.isEmpty()) return;
			Intent it = new Intent(mContext, CropImage.class);
			it.putExtra("image-path", arrSel.get(0));
			// The cropper gets a square 1:1 frame and writes its output to the path from
			// Utils.getOutputMediaFile for this user.
			it.putExtra("dest-path", Utils.getOutputMediaFile(myglobal.user.getUserIdx(), 0));
			it.putExtra("scale", true);
			it.putExtra("aspectX", 1);
			it.putExtra("aspectY", 1);
			it.putExtra("originalEnabled", false);
			startActivityForResult(it, REQ_CROP);
		} else if (requestCode == REQ_CROP && data.getStringExtra("image-path") != null) {
			uploadPhoto(new File(data.getStringExtra("image-path")));
		}
	}

	// uploadUserImage (type 0 头像), 结果以 type 15 交给 handler
	void uploadPhoto(File f) {
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("userToken", myglobal.user.getUserToken())
				.addFormDataPart("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"))
				.addFormDataPart("type", "0")
				.addFormDataPart("file", f.getName(), RequestBody.create(MediaType.parse("image/*"), f)).build();
		// A new client sends the post asynchronously. The callbacks do not touch views; they pass
		// state 0 or 1 and the body to the handler through MyUtil.gotoHandler as type 15.
		new OkHttpClient().newCall(new Request.Builder().url(NetConfiguration.server_api_url + "uploadUserImage").post(body).build())
				.enqueue(new okhttp3.Callback() {
					public void onFailure(okhttp3.Call call, IOException e) {
						MyUtil.gotoHandler(15, 1, "", handler);
					}

					public void onResponse(okhttp3.Call call, okhttp3.Response r) throws IOException {
						// Any non-2xx status counts as state 1, so the handler shows the network
						// error toast for it too.
						MyUtil.gotoHandler(15, r.isSuccessful() ? 0 : 1, r.body().string(), handler);
					}
				});
		showWaitingView();
	}

	/**
	 * One reply path serves both requests. It hides the waiting view and rejects network failures,
	 * unreadable JSON and result values other than "1". It then applies the change by type and
	 * redraws.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mContext == null) return;
			hideWaitingView();
			int type = msg.getData().getInt("type");
			// Stays null when content is missing or not JSON, which leads to the content error
			// toast unless state already reported a network failure.
			JSONObject jsContentObj = null;
			try {
				jsContentObj = new JSONObject(msg.getData().getString("content"));
			} catch (Exception e) {
			}
			if (msg.getData().getInt("state") == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			} else if (jsContentObj == null) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			String result = jsContentObj.optString("result");
			if (!result.equals("1")) {
				// When Utils.logout returns false for this result code, the server's msg is shown
				// instead.
				if (!Utils.logout(mContext, result))
					Toast.makeText(mContext, jsContentObj.optString("msg"), Toast.LENGTH_SHORT).show();
				return;
			}
			if (type == 6) {
				// upType "1" sets sex and any other value sets marriage state, then the record is
				// saved.
				if (upType.equals("1")) myglobal.user.setUserSex(upVal);
				else myglobal.user.setMarryState(upVal);
				MyUtil.saveUserInfo(mContext);
			} else if (type == 15) {
				// 头像已换: 清掉旧图的缓存
				String url = UtilsMe.getUserImg(myglobal.user.getUserIdx(), false);
				// The avatar URL does not change with the picture, so both caches must drop it or
				// the old image would keep showing.
				MemoryCacheUtil.removeFromCache(url, imageLoader.getMemoryCache());
				DiscCacheUtil.removeFromCache(url, imageLoader.getDiscCache());
			}
			// Reached only on success for either type, redrawing all rows.
			initData();
		}
	};
}
