// 替代 handmark PullToRefresh 库的 PullToRefreshListView：可下拉刷新的 ListView (replacement)
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView lv = new ListView(context);
		lv.addHeaderView(new View(context), null, false); // 下拉头占第 0 行, 同原库
		return lv;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// Set on the list itself; the library forwards from its own scroll listener.
		getRefreshableView().setOnScrollListener(listener);
	}
}
