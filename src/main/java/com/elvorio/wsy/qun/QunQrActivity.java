/*
 * Shows a group's QR code screen and lets the user save that QR image to local storage or share a
 * link to it. onCreate reads the group id, name and type from the launching intent and closes at
 * once if the id or type is missing. It then lays out the views, starts loading the group photo
 * and the QR image, and prepares a local image file that some share channels need. The share
 * button opens ActionSheetShareActivity for a result, and onActivityResult sends the chosen
 * channel to call_share, a browser or the clipboard.
 */
package com.elvorio.wsy.qun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvorio.wsy.ActionSheetShareActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

public class QunQrActivity extends MyBaseActivity2{
	private ImageView ivPhoto,ivQr;
	private TextView tvName,tvMobile,tvTag;
	/**
	 * Stays empty unless initData sets it, which happens only for group type 0 or 1; the save and
	 * share paths all use this URL.
	 */
	private String m_strQrcode="";
	/**
	 * Local path of the image file used by the Sina and QZone shares; set to null by initImagePath
	 * if preparing the file fails.
	 */
	private String strShareImage;
	private static final String FILE_NAME = "pic_wsy.jpg";
	private long m_lIdx = 0;
	private String m_strQunMingcheng="";
	private int m_nGroupType=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_qr);
		
		// An id of 0 or a type of -1 (the default when the extra is absent) ends the activity
		// before any view is touched.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_strQunMingcheng = getIntent().getStringExtra("IT_KEY_NAME");
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		if (m_lIdx == 0 || m_nGroupType == -1) {
			finish();
			return;
		}
		// initView must run before initData, because initData writes to the views that initView
		// looks up.
		initView();
		initData();
		initImagePath();
	}
	
	void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_qun_erweima);
		tvName = (TextView) findViewById(R.id.tvName);
		tvMobile = (TextView) findViewById(R.id.tvMobile);
		tvTag = (TextView) findViewById(R.id.tvTag);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivQr = (ImageView) findViewById(R.id.ivQr);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ivQr.getLayoutParams();
		// The QR view is made square, as wide as the screen minus 40dp on each side; for example,
		// a 1080px screen at density 3 gives 1080 - 2*120 = 840px.
		int nQrcodeW = UtilsMe.getScreenW(mContext)-Utils.convertDipToPixels(mContext, 40)*2;
		param.width = nQrcodeW;
		param.height = nQrcodeW;
		ivQr.setLayoutParams(param);
		ivQr.setScaleType(ImageView.ScaleType.FIT_XY);
		
		findViewById(R.id.ivQrSave).setOnClickListener(this);
		findViewById(R.id.ivQrShare).setOnClickListener(this);
		
	}
	void initData() {
		showImageByLoader(
				UtilsMe.getGroupImg(m_lIdx, m_nGroupType , false),
				ivPhoto, optionsPortrait, 0);
		
		// Type 0 asks UtilsMe for a QR URL with code 3 and type 1 with code 4; any other type
		// leaves m_strQrcode empty.
		if (m_nGroupType==0)
			m_strQrcode = UtilsMe.getQrcodeUrl(
					3,
					m_lIdx);
		else if (m_nGroupType==1)
			m_strQrcode = UtilsMe.getQrcodeUrl(
					4,
					m_lIdx);
		showImageByLoader(m_strQrcode, ivQr, optionsBanner, 1);
		
		tvName.setText(m_strQunMingcheng);
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 421 is the request code that onClick uses to start the share action sheet, so only that
		// sheet's answer is handled here.
		if (requestCode==421) {
			int selected;
			if (resultCode==RESULT_OK) {
				// Skips the handling if the context is already gone, so no share or copy starts
				// after the activity is torn down.
				if (mContext==null)return;
				selected=intent.getIntExtra("selected", 0);
				if (selected==ActionSheetShareActivity.WECHAT_MOMENT) {
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				} else if (selected==ActionSheetShareActivity.SINA) {
					call_share(ActionSheetShareActivity.SINA);
				} else if (selected==ActionSheetShareActivity.QQ) {
					call_share(ActionSheetShareActivity.QQ);
				} else if (selected==ActionSheetShareActivity.QZONE) {
					call_share(ActionSheetShareActivity.QZONE);
				} else if (selected==ActionSheetShareActivity.WECHAT) {
					call_share(ActionSheetShareActivity.WECHAT);
				} else if (selected==ActionSheetShareActivity.BROWSER) {
					// The browser and copy-link choices both build the same share URL from the QR
					// URL and the third-party user id.
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(MyUtil.getFenxiangUrl(mContext, 
							m_strQrcode, 
							myglobal.user.getThird_userIdx(),
							"41")));
					startActivity(browserIntent);
				} else if (selected==ActionSheetShareActivity.COPYLINK) {
					MyUtil.copyToClipboard(mContext,
							MyUtil.getFenxiangUrl(mContext, 
									m_strQrcode, 
									myglobal.user.getThird_userIdx(),
									"41"));
				} else if (selected==ActionSheetShareActivity.REFRESH) {
				}
				
			}
		}
		// The base class still sees every result, including request 421.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 保存图片到本地
	 */
	private void baocunDaoBendi() {
		// Loads the QR image through the image loader so that its disc cache holds a file, which
		// is then copied as is rather than re-encoded from the bitmap.
		imageLoader.loadImage(m_strQrcode, optionsBanner, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// The copy source is the disc-cache entry for the QR URL; if no file is there, the
				// user gets the same network error as a failed load.
				File file = imageLoader.getDiscCache().get(m_strQrcode);
				if (!file.exists() ) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else {
					// Names have one-second resolution, so two saves within the same second
					// produce the same target path.
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  
					String picname = "qrcode_"+sdf.format(new Date())+".jpg";
					// The target folder comes from MyUtil.getMonthPath for the current user, and
					// the file name is appended directly to it.
					String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0);
					String path = dir + picname;
					try {
							MyUtil.copy(file.getAbsolutePath(), path);
							Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao)+path+"！", Toast.LENGTH_LONG).show();
							// Asks the media scanner to index the new file so that gallery apps
							// can list it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
									Uri.fromFile(new File(path))));           
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	private void initImagePath() {
        try {
            // Builds the path <external storage>//<package name>.temp//pic_wsy.jpg and writes the
            // default icon there as a quality-100 JPEG, but only if the file does not exist yet.
            String appName = MyGlobal.getInstance().getPackageName();
            String cachePath = Environment.getExternalStorageDirectory()
                            .getPath() + "//" + appName + ".temp//";
            strShareImage = cachePath + FILE_NAME;
            File file = new File(strShareImage);
            if (!file.exists()) {
                    file.createNewFile();
                    Bitmap pic = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.default_icon);
                    FileOutputStream fos = new FileOutputStream(file);
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
            }
    } catch (Throwable t) {
            // Any failure, including a missing folder or storage that cannot be written, leaves
            // strShareImage null for the later shares.
            t.printStackTrace();
            strShareImage = null;
    }
	}
	

	/**
	 * Callback with empty bodies; only the Sina share passes it in, so share outcomes are ignored.
	 */
	PlatformActionListener shareLst = new PlatformActionListener() {
	    public void onError(Platform platform, int action, Throwable t) {
	    }
	    public void onComplete(Platform platform, int action,
	                    HashMap<String, Object> res) {
	    }
	    public void onCancel(Platform platform, int action) {
	    }
	};

	/**
	 * Every channel shares the same link, with the app name as title and the current user's name
	 * as content; the Moments and Sina texts prefix the title in 【】 brackets, and a share_type
	 * with no matching branch does nothing.
	 */
	private void call_share(int share_type) {
		String linkUrl = MyUtil.getFenxiangUrl(mContext, 
				m_strQrcode, 
				myglobal.user.getThird_userIdx(),
				"41");
		String stitle = getResources().getString(R.string.app_name);
		String sContent = myglobal.user.getUserName();
		String shareImg = "http://app.example:80/YAChatManage/resources/images/icon_app.png";
		
		if (share_type==ActionSheetShareActivity.WECHAT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(shareImg)
			        .setLinkUrl(linkUrl)
			        .setPlatform(Wechat.NAME));
		} else if (share_type==ActionSheetShareActivity.WECHAT_MOMENT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle("【"+stitle+"】  "+sContent)
					.setContent(sContent)
					.setImgUrl(shareImg)
			        .setLinkUrl(linkUrl)
			        .setPlatform(WechatMoments.NAME));
		} else if (share_type==ActionSheetShareActivity.SINA) {
			// Sina uses ShareSdkItem1 with the local file as both image path and file path, as
			// well as the remote icon URL.
			ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance()
					.setTitle(stitle)
					.setComment("【"+stitle+"】  "+sContent+" "+linkUrl)
			        .setText("【"+stitle+"】  "+sContent)
			        .setImagePath(strShareImage)//确保SDcard下面存在此张图片
			        .setFilePath(strShareImage)
			        .setImgUrl(shareImg)
			        .setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME)
					.setCallBack(shareLst)
					.setSiteUrl(linkUrl));
		} else if (share_type==ActionSheetShareActivity.QZONE) {
			// QZone is given the local file path as its image URL, unlike the WeChat and QQ
			// branches, which use the remote icon.
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(strShareImage)	//本地图片地址
			        .setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME));
		} else if (share_type==ActionSheetShareActivity.QQ) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(shareImg)
			        .setLinkUrl(linkUrl)
					.setPlatform(QQ.NAME));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivQrSave:
			baocunDaoBendi();
			break;
		case R.id.ivQrShare:
			// The sheet is told it was opened from the QR screen, and its choice comes back to
			// onActivityResult under request code 421.
			Intent it = new Intent(this, ActionSheetShareActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
			startActivityForResult(it, 421);
			break;
		}
	}
}
