// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 DownloaderTaskListener (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.downloader;

import com.tencent.hlyyb.downloader.task.DownloadTask;

// Mainloop 在主线程回调,Subloop 在任务的事件循环线程回调
public interface DownloaderTaskListener {
	void onTaskPendingMainloop(DownloadTask task);
	void onTaskStartedMainloop(DownloadTask task);
	void onTaskDetectedMainloop(DownloadTask task);
	void onTaskReceivedMainloop(DownloadTask task);
	void onTaskPausedMainloop(DownloadTask task);
	void onTaskFailedMainloop(DownloadTask task);
	void onTaskCompletedMainloop(DownloadTask task);

	void onTaskStartedSubloop(DownloadTask task);
	void onTaskDetectedSubloop(DownloadTask task);
	void onTaskReceivedSubloop(DownloadTask task);
	void onTaskPausedSubloop(DownloadTask task);
	void onTaskFailedSubloop(DownloadTask task);
	void onTaskCompletedSubloop(DownloadTask task);
}
