// 替代 cn.swu 的 PullToRefreshSwipeMenuListView (XListView + SwipeMenuListView) 的小型可用实现 (replacement)：
// 顶部下拉刷新、底部上拉/点击加载更多，行向左滑开出 SwipeMenuCreator 建的菜单，点菜单项回调 OnMenuItemClickListener
package cn.swu.pulltorefresh;

import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

public class PullToRefreshSwipeMenuListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private static final String LOAD_MORE = "查看更多";

	private final TextView mHeader, mFooter;
	private final int mTouchSlop, mPullDistance;
	private boolean mPullRefresh = true, mPullLoad, mSwipeEnable = true;
	private String mRefreshTime;
	private IXListViewListener mListener;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuItemClickListener;
	private OnSwipeListener mSwipeListener;
	private Row mTouchRow, mOpenRow;
	private float mDownX, mDownY;
	private int mMode; // 0 未定, 1 横滑菜单, 2 下拉, 3 上拉, -1 交给 ListView

	public PullToRefreshSwipeMenuListView(Context context) {
		this(context, null);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = bar(true);
		mFooter = bar(false);
		mFooter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
	}

	private TextView bar(boolean head) {
		LinearLayout box = new LinearLayout(getContext());
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, mTouchSlop, 0, mTouchSlop);
		tv.setVisibility(GONE);
		box.addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (head)
			addHeaderView(box, null, false);
		else
			addFooterView(box, null, false);
		return tv;
	}

	private static void show(TextView tv, String text) {
		tv.setText(text);
		tv.setVisibility(text == null ? GONE : VISIBLE);
	}

	private void showHeader(String label) {
		show(mHeader, label == null || mRefreshTime == null ? label : label + "\n最近更新: " + mRefreshTime);
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		show(mFooter, enable ? LOAD_MORE : null);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	public void stopRefresh() {
		showHeader(null);
	}

	public void stopLoadMore() {
		show(mFooter, mPullLoad ? LOAD_MORE : null);
	}

	public void setSwipeEnable(boolean enable) {
		mSwipeEnable = enable;
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mSwipeListener = listener;
	}

	private void loadMore() {
		show(mFooter, "正在加载...");
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
		int action = e.getActionMasked();
		boolean mine = mMode > 0;
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = e.getX();
			mDownY = e.getY();
			mMode = 0;
			int p = pointToPosition((int) mDownX, (int) mDownY);
			View v = p == INVALID_POSITION ? null : getChildAt(p - getFirstVisiblePosition());
			mTouchRow = v instanceof Row ? (Row) v : null;
			if (mOpenRow != null && mOpenRow != mTouchRow) {
				mOpenRow.mMenuView.setVisibility(GONE);
				mOpenRow = null;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (mMode == 0 && Math.hypot(dx, dy) > mTouchSlop) {
				if (Math.abs(dx) > Math.abs(dy))
					mMode = mSwipeEnable && mTouchRow != null && mTouchRow.mMenuView.getChildCount() > 0 ? 1 : -1;
				else if (dy > 0 && mPullRefresh && !canScrollVertically(-1))
					mMode = 2;
				else if (dy < 0 && mPullLoad && !canScrollVertically(1))
					mMode = 3;
				else
					mMode = -1;
				if (mMode > 0) {
					mine = true;
					MotionEvent cancel = MotionEvent.obtain(e);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					if (mMode == 1 && mSwipeListener != null)
						mSwipeListener.onSwipeStart(mTouchRow.mPosition);
				}
			}
			// Unlike XListView, whose header stretches with the pull and shows an arrow or
			// spinner, the list stays put here and only a text line changes.
			if (mMode == 2)
				showHeader(dy > mPullDistance ? "松开刷新数据" : "下拉刷新");
			else if (mMode == 3)
				show(mFooter, -dy > mPullDistance ? "松开载入更多" : LOAD_MORE);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			boolean up = action == MotionEvent.ACTION_UP;
			// Unlike SwipeMenuListView, where the row tracks the finger and the menu slides in,
			// the menu here just appears when a horizontal gesture ends left of its start, and
			// hides otherwise.
			if (mMode == 1) {
				mOpenRow = up && dx < 0 ? mTouchRow : null;
				mTouchRow.mMenuView.setVisibility(mOpenRow != null ? VISIBLE : GONE);
				if (mSwipeListener != null)
					mSwipeListener.onSwipeEnd(mTouchRow.mPosition);
			} else if (mMode == 2) {
				showHeader(up && dy > mPullDistance ? "正在加载..." : null);
				if (up && dy > mPullDistance && mListener != null)
					mListener.onRefresh();
			} else if (mMode == 3) {
				if (up && -dy > mPullDistance)
					loadMore();
				else
					show(mFooter, LOAD_MORE);
			}
			mMode = 0;
		}
		return mine || super.dispatchTouchEvent(e);
	}

	/** 一行：左边是 adapter 的视图，右边是滑开前隐藏的菜单 */
	private class Row extends LinearLayout {
		final SwipeMenu mMenu;
		final LinearLayout mMenuView;
		View mContent;
		int mPosition;

		Row(Context context, int viewType) {
			super(context);
			mMenu = new SwipeMenu(viewType);
			if (mMenuCreator != null)
				mMenuCreator.create(mMenu);
			mMenuView = new LinearLayout(context);
			List<SwipeMenuItem> items = mMenu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				View item = items.get(i).getView();
				item.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mMenuView.setVisibility(GONE);
						if (mMenuItemClickListener != null)
							mMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
					}
				});
				mMenuView.addView(item, items.get(i).getWidth(), LayoutParams.MATCH_PARENT);
			}
			mMenuView.setVisibility(GONE);
			addView(mMenuView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
	}

	private class MenuAdapter extends BaseAdapter {
		final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		public int getCount() {
			return mAdapter.getCount();
		}

		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView == null ? new Row(getContext(), getItemViewType(position)) : (Row) convertView;
			View content = mAdapter.getView(position, row.mContent, parent);
			if (content != row.mContent) {
				row.removeView(row.mContent);
				ViewGroup.LayoutParams lp = content.getLayoutParams();
				row.addView(content, 0, new LinearLayout.LayoutParams(0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height, 1));
				row.mContent = content;
			}
			row.mPosition = position;
			row.mMenuView.setVisibility(GONE);
			return row;
		}
	}
}
