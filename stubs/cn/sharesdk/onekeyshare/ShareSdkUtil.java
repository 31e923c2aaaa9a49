// 替代 app 在 onekeyshare 里加的 ShareSdkUtil (stand-in)：用 OnekeyShare 分享 ShareSdkItem / ShareSdkItem1 的内容
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class ShareSdkUtil {
	public static void showShare(Context context, ShareSdkItem item) {
		ShareSdkItem1 item1 = ShareSdkItem1.getInstance().setTitle(item.title).setText(item.content)
				.setImgUrl(item.imgUrl).setUrl(item.linkUrl).setPlatform(item.platform);
		item1.showContentEditor = item.showContentEditor;
		showShare1(context, item1);
	}

	public static void showShare1(Context context, ShareSdkItem1 item) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!item.showContentEditor);
		if (item.platform != null) oks.setPlatform(item.platform);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setTitle(item.title);
		oks.setTitleUrl(item.Url);
		oks.setText(item.Text);
		oks.setComment(item.comment);
		oks.setImagePath(item.imagePath);
		oks.setImageUrl(item.imgUrl);
		oks.setUrl(item.Url);
		oks.setSiteUrl(item.siteUrl);
		oks.setCallback(item.callBack);
		oks.show(context);
	}
}
