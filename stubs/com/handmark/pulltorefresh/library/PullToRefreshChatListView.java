// 替代本应用加在 handmark PullToRefresh 库里的 PullToRefreshChatListView：下拉加载更多历史记录的 ChatListView (replacement)
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshChatListView extends PullToRefreshBase<ChatListView> {

	public PullToRefreshChatListView(Context context) {
		this(context, null);
	}

	public PullToRefreshChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ChatListView createRefreshableView(Context context) {
		return new ChatListView(context);
	}
}
