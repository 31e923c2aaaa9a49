// 替代 cn.swu SwipeMenuListView 库的 SwipeMenu：一行的侧滑菜单项 (replacement)
package cn.swu.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	private final int mViewType;
	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(int viewType) {
		mViewType = viewType;
	}

	public int getViewType() {
		return mViewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
