/*
 * Shows the signed-in user's portrait, name and QR code image, and lets the user save a snapshot
 * of the QR panel as a JPEG or share it through ShareSDK platforms. The share button opens
 * ActionSheetShareActivity with request code 421, and onActivityResult acts on the choice it
 * returns. For the five social platforms, the code shares at once if a snapshot path is already
 * stored in m_strShareImg. Otherwise TaskView2File first renders the panel to a file and then
 * calls call_share from onPostExecute. m_strShareImg is the state these steps share: the task sets
 * it, clears it when the save fails, and later shares reuse it.
 */
package com.elvorio.wsy.wode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.selrivo.DebugLog;
import org.selrivo.MyUtil;
import org.selrivo.net.NetConfiguration;

public class WodeQrActivity extends MyBaseActivity2 {
	private ImageView ivPhoto,ivQr;
	private TextView tvName;
	private LinearLayout liQrcode;//二维码
	/**
	 * URL built by UtilsMe.getQrcodeUrl(2, userIdx); used as the QR image source and as the input
	 * to every share link.
	 */
	private String m_strQrcode="";
	/**
	 * Path of the last snapshot JPEG; empty means none has been made yet, so the next share
	 * renders one first.
	 */
	private String m_strShareImg="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_qr);
		initView();
		initData();
	}
	
	void initView(){
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_geren_erweima);
		liQrcode=(LinearLayout) findViewById(R.id.liQrcode);
		tvName= (TextView) findViewById(R.id.tvName);
		ivPhoto=(ImageView)findViewById(R.id.ivPhoto);
		ivQr=(ImageView)findViewById(R.id.ivQr);
		LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)ivQr.getLayoutParams();
		// The QR view is a square, the screen width minus 40dp on each side; e.g. a 1080px screen
		// at density 3 gives 1080 - 2*120 = 840px.
		int nQrcodeW=UtilsMe.getScreenW(mContext)-Utils.convertDipToPixels(mContext,40)*2;
		param.width=nQrcodeW;
		param.height=nQrcodeW;
		ivQr.setLayoutParams(param);
		ivQr.setScaleType(ImageView.ScaleType.FIT_XY);
		findViewById(R.id.ivQrSave).setOnClickListener(this);
		findViewById(R.id.ivQrShare).setOnClickListener(this);
		
		// Progress overlay shown while TaskView2File runs; brought to front so it covers the panel
		// when made visible.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}
	
	void initData(){
		showImageByLoader(NetConfiguration.getLargePortraitURL(myglobal.user.getUserIdx(), 0, true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize)),ivPhoto,optionsPortrait,0);

		m_strQrcode=UtilsMe.getQrcodeUrl(2,myglobal.user.getUserIdx());
		showImageByLoader(m_strQrcode, ivQr,optionsIconFitxy, 1);

		tvName.setText(myglobal.user.getUserName());
		if(myglobal.user.getUserPhone()!=null&&myglobal.user.getUserPhone().length()>=11){
			String s=myglobal.user.getUserPhone().substring(0, 3)+"****"+myglobal.user.getUserPhone().substring(7,11);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// 421 is the request code used when the share sheet is opened from onClick.
		if(requestCode==421){
			if(resultCode!=RESULT_OK||mContext==null)
				return;
			int selected=intent.getIntExtra("selected", 0);
			// Each social platform branch follows the same rule: reuse an existing snapshot, or
			// run the task in share mode (type 0), which calls call_share with this platform once
			// the file is written.
			if(selected==ActionSheetShareActivity.WECHAT_MOMENT){
				if (m_strShareImg==null||m_strShareImg.equals("")) {
					new TaskView2File(0,ActionSheetShareActivity.WECHAT_MOMENT).execute();
				}else {
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				}
			}
			else if(selected==ActionSheetShareActivity.SINA){
				if (m_strShareImg==null||m_strShareImg.equals("")) {
					new TaskView2File(0,ActionSheetShareActivity.SINA).execute();
				}else {
					call_share(ActionSheetShareActivity.SINA);
				}
			}
			else if(selected==ActionSheetShareActivity.QQ){
				if (m_strShareImg==null||m_strShareImg.equals("")) {
					new TaskView2File(0,ActionSheetShareActivity.QQ).execute();
				}else {
					call_share(ActionSheetShareActivity.QQ);
				}
			}
			else if(selected==ActionSheetShareActivity.QZONE){
				if (m_strShareImg==null||m_strShareImg.equals("")) {
					new TaskView2File(0,ActionSheetShareActivity.QZONE).execute();
				}else {
					call_share(ActionSheetShareActivity.QZONE);
				}
			}
			else if(selected==ActionSheetShareActivity.WECHAT){
				if (m_strShareImg==null||m_strShareImg.equals("")) {
					new TaskView2File(0,ActionSheetShareActivity.WECHAT).execute();
				}else {
					call_share(ActionSheetShareActivity.WECHAT);
				}
			}
			else if(selected==ActionSheetShareActivity.BROWSER){
				 // Browser and copy-link need no snapshot; both use the link built from
				 // m_strQrcode with the same "41" argument that call_share uses.
				 Intent browserIntent = new Intent("android.intent.action.VIEW",Uri.parse(MyUtil.getFenxiangUrl(mContext, m_strQrcode,myglobal.user.getThird_userIdx(), "41")));
				 startActivity(browserIntent);
			}
			else if(selected==ActionSheetShareActivity.COPYLINK){
				MyUtil.copyToClipboard(mContext, MyUtil.getFenxiangUrl(mContext, m_strQrcode,myglobal.user.getThird_userIdx(), "41"));
			}
			else if(selected==ActionSheetShareActivity.REFRESH){
			}
		}
		// Reached for every request code, including 421 after its branch has run.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * Builds the link, title (app name) and content (user name), then picks the item type per
	 * platform. WeChat and Moments use the fixed remote icon, QQ and QZone pass the local snapshot
	 * path as the image, and Sina uses ShareSdkItem1. Any other share_type does nothing.
	 */
	private void call_share(int share_type){
		String linkUrl= MyUtil.getFenxiangUrl(mContext, m_strQrcode,myglobal.user.getThird_userIdx(), "41");

		String stitle=getResources().getString(R.string.app_name);

		String sContent=myglobal.user.getUserName();

		String shareImg="http://share.example:80/YAChatManage/resources/images/icon_app.png";


		if(share_type==ActionSheetShareActivity.WECHAT){
			ShareSdkItem shareItem=ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(Wechat.NAME);
			showShare(WodeQrActivity.this,shareItem);
		}
		else if(share_type==ActionSheetShareActivity.WECHAT_MOMENT){
			// The Moments title joins the bracketed app name and the user name.
			ShareSdkItem shareItem=ShareSdkItem.getInstance().setTitle("【"+stitle+"】  "+sContent).setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME);
			showShare(WodeQrActivity.this,shareItem);
		}
		else if(share_type==ActionSheetShareActivity.SINA){
			ShareSdkItem1 shareItem1=ShareSdkItem1.getInstance()
					.setTitle(stitle)
					.setComment("【"+stitle+"】  "+sContent+" "+linkUrl)
					.setText("【"+stitle+"】  "+sContent+" "+linkUrl)
					.setImagePath(m_strShareImg)
					.setFilePath(m_strShareImg)
					.setImgUrl(shareImg)
					.setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME)
					.setSiteUrl(linkUrl);
			showShare1(WodeQrActivity.this  ,shareItem1);
		}
		else if(share_type==ActionSheetShareActivity.QZONE){
			ShareSdkItem shareItem=ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(m_strShareImg).setLinkUrl(linkUrl).setPlatform(QZone.NAME);
			showShare(WodeQrActivity.this  ,shareItem);
		}
		else if(share_type==ActionSheetShareActivity.QQ){
			ShareSdkItem shareItem=ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(m_strShareImg).setLinkUrl(linkUrl).setPlatform(QQ.NAME);
			showShare(WodeQrActivity.this  ,shareItem);
		}
	}
	/**
	 * Of the item, only showContentEditor and platform are read; the image is the m_strShareImg
	 * snapshot path, and the site and venue fields all take the app name.
	 */
	private void showShare(Context context, ShareSdkItem shareItem) {
		OnekeyShare oks = new OnekeyShare();
		// Silent mode is on whenever the item does not ask for the content editor.
		oks.setSilent(!shareItem.showContentEditor);
		// A null platform leaves the OnekeyShare platform unset.
		if (shareItem.platform != null) {
			oks.setPlatform(shareItem.platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();

		oks.setImagePath(m_strShareImg);

		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));

		oks.show(context);
	}
	/**
	 * Copies the item's title, Url, Text and imgUrl into OnekeyShare: Text serves as both text and
	 * comment, and Url as title URL, URL and site URL.
	 */
	private void showShare1(Context context, ShareSdkItem1 shareItem1) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!shareItem1.showContentEditor);
		if (shareItem1.platform != null) {
			oks.setPlatform(shareItem1.platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareItem1.title);
		oks.setTitleUrl(shareItem1.Url);
		oks.setText(shareItem1.Text);
		
		oks.setImageUrl(shareItem1.imgUrl);
		
		oks.setUrl(shareItem1.Url);
		oks.setComment(shareItem1.Text);
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(shareItem1.Url);
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));
		oks.show(context);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.ivQrSave:
				// Type 1 saves to local storage; the share type 0 is not read in that mode.
				new TaskView2File(1,0).execute();
				break;
			case R.id.ivQrShare:
				Intent it=new Intent(WodeQrActivity.this,ActionSheetShareActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
				startActivityForResult(it,421);
				break;
			default:
				break;
		}
	}

	PlatformActionListener shareLst=new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			DebugLog.i("shareSDk:分享失败");
		}
		
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			DebugLog.i("shareSDk:分享成功");
		}
		@Override
		public void onCancel(Platform platform, int action) {
			DebugLog.i("shareSDk:分享取消");
		}
	};
	
	/**
	 * Snapshot task. onPreExecute runs on the UI thread and draws the panel into a bitmap,
	 * doInBackground writes it as a JPEG, and onPostExecute frees the bitmap, then shares (type 0)
	 * or reports the save (type 1).
	 */
	private class TaskView2File extends AsyncTask<Void, Void, Void>{
		// 0 分享	1保存到本地
		int m_nType=0;
		Bitmap bitmap=null;
		 
		String strDir="";
		Canvas canvas=null;
		int m_nShareType;
		boolean m_bSaved=false;
		public TaskView2File(int nType,int nShareType){
			m_nType=nType;
			m_nShareType=nShareType;
		}
		@Override
		protected void onPreExecute() {
			showWaitingView();
			// A timestamp with second resolution gives each snapshot its own file name; two runs
			// in the same second produce the same name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			
			String picname="qrcode_"+sdf.format(new Date())+".jpg";
			 strDir=MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(),1,0L);
			// The path is stored before the file is written; onPostExecute resets it to empty if
			// the write fails.
			m_strShareImg=strDir+picname;
			try {
				// A zero width or height makes createBitmap throw; the catch leaves bitmap null
				// and m_strShareImg already set.
				bitmap=Bitmap.createBitmap(liQrcode.getWidth(),liQrcode.getHeight(), Bitmap.Config.ARGB_8888);
				canvas=new Canvas(bitmap);
				// Lays the panel out at its current bounds before drawing, so it is drawn at its
				// on-screen size.
				liQrcode.layout(liQrcode.getLeft(),liQrcode.getTop(),liQrcode.getRight(),liQrcode.getBottom());
				liQrcode.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Utils.saveBitmap2File(bitmap, m_strShareImg, Bitmap.CompressFormat.JPEG);
				// Set only if saveBitmap2File returned without throwing; onPostExecute uses it to
				// choose between success and failure.
				m_bSaved=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideWaitingView();
			// The bitmap is only needed for the write, so it is recycled and dropped in both
			// outcomes.
			if(bitmap !=null) {
				bitmap.recycle();
			}
			bitmap=null;
			
			// On failure the path is cleared so the next share renders again, and a failure toast
			// is shown.
			if(!m_bSaved){
				m_strShareImg="";
				shortToast(mContext, getString(R.string.msg_baocun_shibai));
				return;
			}
			if(m_nType==0){
				call_share(m_nShareType);
			}else if(m_nType==1){
				//保存本地
				try {
					shortToast(mContext, getString(R.string.label_save_successfully));
					// Asks the media scanner to index the new file so it appears in the gallery.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(m_strShareImg))));
				} catch (Exception e) {
					e.printStackTrace();
					shortToast(mContext, getString(R.string.msg_baocun_shibai));
				}
			}
		}
	}

	 
	
}
