// 替代 cn.swu SwipeMenuListView 库的 SwipeMenuCreator：为每一行按其类型建菜单 (replacement)
package cn.swu.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
