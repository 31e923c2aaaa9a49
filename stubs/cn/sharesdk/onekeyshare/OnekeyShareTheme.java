// 替代 ShareSDK onekeyshare 的 OnekeyShareTheme (stand-in)
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme { CLASSIC }
