// 替代 kankan android-wheel 的 WheelView 的小型可用实现 (replacement)：显示当前项及其上下各项，上下拖动一格换一项并通知滚动监听
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final int itemHeight;
	private WheelViewAdapter viewAdapter;
	private int currentItem, visibleItems = 5;
	private boolean isCyclic, isScrolling;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		update();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		update();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		update();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		currentItem = 0;
		update();
	}

	private int count() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void update() {
		while (getChildCount() < visibleItems) {
			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER);
			addView(tv, LayoutParams.MATCH_PARENT, itemHeight);
		}
		while (getChildCount() > visibleItems)
			removeViewAt(0);
		int n = count();
		for (int i = 0; i < visibleItems; i++) {
			int index = currentItem + i - visibleItems / 2;
			if (isCyclic && n > 0)
				index = (index % n + n) % n;
			TextView tv = (TextView) getChildAt(i);
			tv.setText(index >= 0 && index < n ? viewAdapter.getItemText(index) : "");
			tv.setTextColor(i == visibleItems / 2 ? Color.BLACK : Color.GRAY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The wheel moves only in whole items, with no fling, unlike the library's smooth
			// scroll.
			int steps = (int) ((lastY - e.getY()) / itemHeight), n = count();
			if (steps != 0 && n > 0) {
				if (!isScrolling) {
					isScrolling = true;
					for (OnWheelScrollListener l : scrollingListeners)
						l.onScrollingStarted(this);
				}
				currentItem = isCyclic ? ((currentItem + steps) % n + n) % n : Math.max(0, Math.min(n - 1, currentItem + steps));
				lastY -= steps * itemHeight;
				update();
			}
			break;
		case MotionEvent.ACTION_UP:
		// Finish is reported on finger lift; the library reports it after its fling and settle
		// animation end.
		case MotionEvent.ACTION_CANCEL:
			if (isScrolling) {
				isScrolling = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			}
		}
		return true;
	}
}
