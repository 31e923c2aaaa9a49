// 替代 kankan android-wheel 的 WheelViewAdapter：滚轮的各项文字 (replacement)
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {

	int getItemsCount();

	CharSequence getItemText(int index);
}
