// 替代腾讯自更新 SDK (hlyyb) 下载器缺少的 DownloadSettings (replacement)：只有已有下载器文件调用的成员
package com.tencent.hlyyb.common.config;

public final class DownloadSettings {
	// 测速采样间隔,2 秒窗口内最多保留 2000/间隔+1 个样本
	public static int sampleIntervalMillis = 200;
}
