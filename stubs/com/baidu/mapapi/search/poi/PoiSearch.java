// 替代百度地图检索 SDK 的 PoiSearch (stand-in)：没有地点数据，每次检索都在主线程回调“未找到结果”(RESULT_NOT_FOUND)
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The option is ignored, unlike the SDK, which queries by it.
	 */
	public void searchNearby(PoiNearbySearchOption option) {
		PoiResult result = new PoiResult();
		result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) listener.onGetPoiResult(result);
		});
	}

	public void destroy() {
		listener = null;
	}
}
