// 替代 kankan android-wheel 的 ArrayWheelAdapter：以数组各项为滚轮文字 (replacement)
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		// Here an out-of-range index throws, whereas the library returns null.
		return items[index] == null ? "" : items[index].toString();
	}
}
