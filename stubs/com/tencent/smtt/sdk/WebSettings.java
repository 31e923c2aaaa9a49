// 替代腾讯 X5 的 WebSettings (stand-in)：X5 WebView 的 getSettings() 就是系统的 android.webkit.WebSettings，
// 这里只为代码里的 WebSettings.LayoutAlgorithm 等名字
package com.tencent.smtt.sdk;

public abstract class WebSettings extends android.webkit.WebSettings {
}
