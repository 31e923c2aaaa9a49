// 替代腾讯 X5 的 DownloadListener (stand-in)：即系统 WebView 的下载监听
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
}
