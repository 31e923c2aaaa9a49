package com.tencent.hlyyb.common.config;

public final class DownloadSettings {
	// 测速采样间隔,2 秒窗口内最多保留 2000/间隔+1 个样本
	public static int sampleIntervalMillis = 200;
}
