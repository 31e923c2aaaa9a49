/*
 * Wraps the given adapter so the real ViewPager sees LOOPS times as many pages, each mapped back
 * by modulo. It starts in the middle so swiping either way runs a long time before reaching an
 * end. getAdapter, getCurrentItem, setCurrentItem and the page change listener all translate
 * between inner and real positions, so callers only see real indices.
 */
package org.selrivo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 循环翻页的ViewPager：内部页数放大LOOPS倍，对外的位置、适配器和监听都是实际的
 */
public class LoopViewPager extends ViewPager {
	private static final int LOOPS = 1000;
	private PagerAdapter mAdapter;

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(final PagerAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(new PagerAdapter() {
			public int getCount() {
				return adapter.getCount() * LOOPS;
			}

			public boolean isViewFromObject(View view, Object object) {
				return adapter.isViewFromObject(view, object);
			}

			public Object instantiateItem(ViewGroup container, int position) {
				return adapter.instantiateItem(container, position % adapter.getCount());
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				adapter.destroyItem(container, position % adapter.getCount(), object);
			}
		});
		// With 5 real pages there are 5000 inner pages and the start is 2500, which is real page 0
		// since 2500 % 5 = 0.
		super.setCurrentItem(adapter.getCount() * LOOPS / 2, false);
	}

	@Override
	public PagerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public int getCurrentItem() {
		return super.getCurrentItem() % mAdapter.getCount();
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		// Moves by the real difference from the current inner page: inner 2503 (real 3) asked for
		// item 1 goes to 2503 + 1 - 3 = 2501, real 1, the nearest copy rather than a far jump.
		super.setCurrentItem(super.getCurrentItem() + item - getCurrentItem(), smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		super.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				listener.onPageScrolled(position % mAdapter.getCount(), positionOffset, positionOffsetPixels);
			}

			public void onPageSelected(int position) {
				listener.onPageSelected(position % mAdapter.getCount());
			}

			public void onPageScrollStateChanged(int state) {
				listener.onPageScrollStateChanged(state);
			}
		});
	}
}
