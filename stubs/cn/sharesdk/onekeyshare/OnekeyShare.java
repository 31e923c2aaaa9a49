// 替代 ShareSDK onekeyshare 的 OnekeyShare (stand-in，分享服务替代品)：记下分享内容，show() 不联网，
// 直接向设置的 PlatformActionListener 报告分享完成 (onComplete)
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;

	public void setSilent(boolean silent) {
		params.put("silent", silent);
	}

	public void setPlatform(String platform) {
		params.put("platform", platform);
	}

	public void setTheme(OnekeyShareTheme theme) {
		params.put("theme", theme);
	}

	public void disableSSOWhenAuthorize() {
		params.put("disableSSO", true);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImagePath(String imagePath) {
		params.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setVenueName(String venueName) {
		params.put("venueName", venueName);
	}

	public void setVenueDescription(String venueDescription) {
		params.put("venueDescription", venueDescription);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		// Unlike ShareSDK's class, which shows a share panel and reports later, this reports
		// onComplete at once inside show, with a new Platform and an empty map, and ignores the
		// context and stored fields.
		if (callback != null) callback.onComplete(new Platform(), Platform.ACTION_SHARE, new HashMap<String, Object>());
	}
}
