// 替代百度地图检索 SDK 的 OnGetPoiSearchResultListener (stand-in)
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
	void onGetPoiResult(PoiResult result);

	void onGetPoiDetailResult(PoiDetailResult result);
}
