// 替代 handmark PullToRefresh 库 (Chris Banes) 的 PullToRefreshBase 的小型可用实现：在顶部下拉超过一定距离后松开即刷新 (replacement)
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final int mTouchSlop, mPullDistance;
	private CharSequence mPullLabel = "下拉刷新", mReleaseLabel = "松开刷新", mRefreshingLabel = "正在刷新...";
	private boolean mPullEnabled = true, mScrollingWhileRefreshing, mRefreshing;
	private OnRefreshListener<T> mListener;
	private float mDownY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, mTouchSlop, 0, mTouchSlop);
		mHeader.setVisibility(GONE);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * Both flags are ignored and the view itself is returned, unlike the library, which builds a
	 * proxy over the start or end loading layouts the flags select.
	 */
	public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return this;
	}

	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean allow) {
		mScrollingWhileRefreshing = allow;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		mPullEnabled = enable;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		showHeader(null);
	}

	private void showHeader(CharSequence label) {
		mHeader.setText(label);
		mHeader.setVisibility(label == null ? GONE : VISIBLE);
	}

	private boolean startPull(MotionEvent e) {
		mDownY = mPullEnabled && !mRefreshableView.canScrollVertically(-1) ? e.getY() : -1;
		return mDownY >= 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (mRefreshing)
			return !mScrollingWhileRefreshing;
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			startPull(e);
		return e.getAction() == MotionEvent.ACTION_MOVE && mDownY >= 0 && e.getY() - mDownY > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mRefreshing)
			return true;
		float dy = e.getY() - mDownY;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return startPull(e);
		case MotionEvent.ACTION_MOVE:
			// Only the text label changes here; the library instead moves the content with the
			// finger and shows a loading layout with an indicator.
			if (mDownY >= 0)
				showHeader(dy <= 0 ? null : dy > mPullDistance ? mReleaseLabel : mPullLabel);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showHeader(null);
			if (mDownY >= 0 && e.getAction() == MotionEvent.ACTION_UP && dy > mPullDistance) {
				mRefreshing = true;
				showHeader(mRefreshingLabel);
				if (mListener != null)
					mListener.onRefresh(this);
			}
			mDownY = -1;
			return true;
		}
		return false;
	}
}
