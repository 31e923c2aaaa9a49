// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 DownloadTask (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.downloader.task;

// 下载任务:SpeedMeter 累计耗时与速度,TaskNotifier 在完成时调用收尾
public class DownloadTask {
	public long downloadTimeMillis;
	public int speed;
	public int completeHandleCostMillis;

	public void handleComplete() {
	}
}
