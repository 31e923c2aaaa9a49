// 替代 app 在 onekeyshare 里加的 ShareSdkItem (stand-in)：一次分享的内容（标题、正文、图片、链接、平台）
package cn.sharesdk.onekeyshare;

public class ShareSdkItem {
	public boolean showContentEditor;
	public String title, content, imgUrl, linkUrl, platform;

	public static ShareSdkItem getInstance() {
		return new ShareSdkItem();
	}

	public ShareSdkItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem setContent(String content) {
		this.content = content;
		return this;
	}

	public ShareSdkItem setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
		return this;
	}

	public ShareSdkItem setPlatform(String platform) {
		this.platform = platform;
		return this;
	}
}
