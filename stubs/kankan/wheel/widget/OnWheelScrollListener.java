// 替代 kankan android-wheel 的 OnWheelScrollListener：拖动滚轮开始与结束 (replacement)
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
