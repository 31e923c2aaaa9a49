/*
 * Labels come from the adapter's getSections and are drawn over the list in a 20dp strip on the
 * right edge. setFastScrollEnabled switches this strip on or off and does not enable the built-in
 * fast scroller. A down inside the strip makes the view intercept the gesture, and each move until
 * release selects the section under the finger.
 */
package org.selrivo.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 右侧带A-Z索引条的ListView，适配器须实现SectionIndexer；点或滑索引条跳到该分组
 */
public class IndexableListView extends ListView {
	/**
	 * mTouching stays true from a down in the strip until up or cancel, so a drag that leaves the
	 * strip keeps selecting sections.
	 */
	private boolean mIndexed, mTouching;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexed = enabled;
	}

	private Object[] getSections() {
		return mIndexed && getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
	}

	private float getBarWidth() {
		return 20 * getResources().getDisplayMetrics().density;
	}

	private boolean isIndexTouch(MotionEvent ev) {
		return getSections() != null && (mTouching || ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > getWidth() - getBarWidth());
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] sections = getSections();
		if (sections == null) return;
		// Each section gets an equal row: a height of 520px with 26 sections gives 20px rows.
		float h = (float) getHeight() / sections.length;
		mPaint.setColor(0xff666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Math.min(h, getBarWidth()) * 0.7f);
		for (int i = 0; i < sections.length; i++)
			canvas.drawText(sections[i].toString(), getWidth() - getBarWidth() / 2, h * i + (h + mPaint.getTextSize()) / 2, mPaint);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isIndexTouch(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isIndexTouch(ev)) return super.onTouchEvent(ev);
		mTouching = ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL;
		Object[] sections = getSections();
		// Maps y to a row and clamps it, because a drag can go past the view's edges. With a
		// height of 520 and 26 sections, y 300 gives 15 and y 600 gives 25.
		int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() * sections.length / getHeight())));
		setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
		return true;
	}
}
