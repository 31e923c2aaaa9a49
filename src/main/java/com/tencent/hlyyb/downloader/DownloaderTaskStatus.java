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
