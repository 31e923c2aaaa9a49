// 替代 kankan android-wheel 的 OnWheelChangedListener (replacement)
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
