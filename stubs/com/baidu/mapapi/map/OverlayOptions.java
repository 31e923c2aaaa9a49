// 替代百度地图 SDK 的 OverlayOptions (stand-in)：覆盖物选项的基类
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
