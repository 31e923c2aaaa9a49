// 替代 cn.swu SwipeMenuListView 库的 SwipeMenuItem：菜单里的一个按钮 (replacement)
package cn.swu.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

public class SwipeMenuItem {

	private final TextView mView;
	private int mWidth;

	public SwipeMenuItem(Context context) {
		mView = new TextView(context);
		mView.setGravity(Gravity.CENTER);
	}

	public TextView getView() {
		return mView;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setBackground(Drawable background) {
		mView.setBackground(background);
	}

	public void setTitle(String title) {
		mView.setText(title);
	}

	public void setTitleSize(int size) {
		mView.setTextSize(size);
	}

	public void setTitleColor(int color) {
		mView.setTextColor(color);
	}
}
