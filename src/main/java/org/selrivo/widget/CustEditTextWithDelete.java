/*
 * showClear swaps only the right compound drawable and keeps the other three; it runs after
 * construction and on every text change. A touch whose up lands in the right padding, which
 * includes the icon, clears the text before normal touch handling.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 有内容时右侧显示清除图标，点击图标清空
 */
public class CustEditTextWithDelete extends EditText {
	private Drawable mClear;

	public CustEditTextWithDelete(Context context) {
		this(context, null);
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		mClear.setBounds(0, 0, (int) getTextSize(), (int) getTextSize());
		showClear();
	}

	private void showClear() {
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? mClear : null, drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The super constructor can already call onTextChanged while it sets the initial text,
		// before mClear is assigned.
		if (mClear != null) showClear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && length() > 0 && event.getX() > getWidth() - getTotalPaddingRight())
			setText("");
		return super.onTouchEvent(event);
	}
}
