// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 DownloaderTaskStatus (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.downloader;

public enum DownloaderTaskStatus {
	PENDING,
	STARTED,
	DOWNLOADING,
	COMPLETE,
	FAILED,
	PAUSED,
	DELETED
}
