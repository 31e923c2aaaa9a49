// 替代 app 在 onekeyshare 里加的 ShareSdkItem1 (stand-in)：带评论、本地图片和结果回调的分享内容（新浪微博用）
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.PlatformActionListener;

public class ShareSdkItem1 {
	public boolean showContentEditor;
	public String title, comment, Text, imagePath, filePath, imgUrl, Url, platform, siteUrl;
	public PlatformActionListener callBack;

	public static ShareSdkItem1 getInstance() {
		return new ShareSdkItem1();
	}

	public ShareSdkItem1 setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem1 setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public ShareSdkItem1 setText(String text) {
		Text = text;
		return this;
	}

	public ShareSdkItem1 setImagePath(String imagePath) {
		this.imagePath = imagePath;
		return this;
	}

	public ShareSdkItem1 setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public ShareSdkItem1 setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem1 setUrl(String url) {
		Url = url;
		return this;
	}

	public ShareSdkItem1 setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public ShareSdkItem1 setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
		return this;
	}

	public ShareSdkItem1 setCallBack(PlatformActionListener callBack) {
		this.callBack = callBack;
		return this;
	}
}
