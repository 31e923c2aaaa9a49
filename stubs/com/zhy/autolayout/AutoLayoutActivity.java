// 替代 zhy AutoLayout 的 AutoLayoutActivity (replacement)：布局以 dp 写成，无需按设计稿缩放，即普通 Activity
package com.zhy.autolayout;

import android.app.Activity;

public class AutoLayoutActivity extends Activity {
}
