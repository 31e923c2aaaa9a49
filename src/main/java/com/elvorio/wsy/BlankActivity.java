package com.elvorio.wsy;

import android.app.Activity;

// TabActivity 中 menuIdx==0 的网页菜单标签的内容：空页（选中它时 TabActivity 发 ShowTabbar 并切回第一个标签）
public class BlankActivity extends Activity {
}
