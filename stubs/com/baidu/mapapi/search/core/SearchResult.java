// 替代百度地图检索 SDK 的 SearchResult (stand-in)：检索结果的错误码
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD }

	public ERRORNO error;
}
