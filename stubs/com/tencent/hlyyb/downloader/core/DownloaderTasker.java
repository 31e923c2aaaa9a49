// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 DownloaderTasker (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.downloader.core;

import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.task.DownloadTask;

// 任务总管:每个任务事件先告知它,再告知任务自己的监听者
public class DownloaderTasker implements DownloaderTaskListener {
	static DownloaderTasker instance = new DownloaderTasker();

	public static DownloaderTasker getInstance() {
		return instance;
	}

	@Override public void onTaskPendingMainloop(DownloadTask task) {}
	@Override public void onTaskStartedMainloop(DownloadTask task) {}
	@Override public void onTaskDetectedMainloop(DownloadTask task) {}
	@Override public void onTaskReceivedMainloop(DownloadTask task) {}
	@Override public void onTaskPausedMainloop(DownloadTask task) {}
	@Override public void onTaskFailedMainloop(DownloadTask task) {}
	@Override public void onTaskCompletedMainloop(DownloadTask task) {}
	@Override public void onTaskStartedSubloop(DownloadTask task) {}
	@Override public void onTaskDetectedSubloop(DownloadTask task) {}
	@Override public void onTaskReceivedSubloop(DownloadTask task) {}
	@Override public void onTaskPausedSubloop(DownloadTask task) {}
	@Override public void onTaskFailedSubloop(DownloadTask task) {}
	@Override public void onTaskCompletedSubloop(DownloadTask task) {}
}
