// 替代 zhy AutoLayout 的 AutoUtils (replacement)：本项目布局以 dp 写成（设计稿即屏幕），缩放比为 1，视图保持原样
package com.zhy.autolayout.utils;

import android.view.View;

public class AutoUtils {

	public static void autoSize(View view) {
	}
}
