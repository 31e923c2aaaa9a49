// 替代 ViewPagerIndicator 库的 IconPagerAdapter (replacement)
package com.viewpagerindicator;

public interface IconPagerAdapter {

	int getIconResId(int index);

	int getCount();
}
