package com.selvimex.npaper.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the OpenGL page-curl view, whose renderer is not rebuilt here: it draws the pages
 * flat, with no curl animation. It keeps the curl view's rules: in view mode 1 it shows the front
 * of page index; in view mode 2 the right half shows the front of page index and the left half the
 * back of page index - 1. The index runs from 0 to the page count. A drag to the left turns to the
 * next index, one to the right back to the previous one, and a touch without a drag is a click.
 */
public class CurlView extends View {
	public PageProvider mPageProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private int mCurrentIndex = 0;
	private int mViewMode = 1;
	private SparseArray<CurlPage> mPages = new SparseArray<CurlPage>();
	private boolean mPaused = false;
	private boolean mSizeChanging = false;
	private float mDownX, mDownY;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index);
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
		mPages.clear();
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = Math.max(0, index);
		updatePages();
	}

	public void setViewMode(int viewMode) {
		if (viewMode != mViewMode) {
			mViewMode = viewMode;
			mPages.clear();
		}
		updatePages();
	}

	public void onPause() {
		mPaused = true;
		mPages.clear();
	}

	public void onResume() {
		mPaused = false;
		updatePages();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPages.clear();
		// the observer may set the view mode and the index; the pages are asked for once, after it
		mSizeChanging = true;
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
		mSizeChanging = false;
		updatePages();
	}

	/**
	 * Asks the provider for the pages the current index shows, once the view has a size.
	 */
	private void updatePages() {
		if (mPageProvider != null && !mPaused && !mSizeChanging && getWidth() > 0 && getHeight() > 0) {
			int page_width = mViewMode == 2 ? getWidth() / 2 : getWidth();
			int first = mCurrentIndex - (mViewMode == 2 ? 1 : 0);
			for (int i = mPages.size() - 1; i >= 0; i--) {
				if (mPages.keyAt(i) < first || mPages.keyAt(i) > mCurrentIndex) {
					mPages.removeAt(i);
				}
			}
			for (int index = first; index <= mCurrentIndex; index++) {
				if (index >= 0 && index < mPageProvider.getPageCount() && mPages.get(index) == null) {
					CurlPage page = new CurlPage();
					mPageProvider.updatePage(page, page_width, getHeight(), index);
					mPages.put(index, page);
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (mViewMode == 2) {
			CurlPage left = mPages.get(mCurrentIndex - 1);
			if (left != null) {
				left.draw(canvas, new Rect(0, 0, w / 2, h), 2);
			}
			CurlPage right = mPages.get(mCurrentIndex);
			if (right != null) {
				right.draw(canvas, new Rect(w / 2, 0, w, h), 1);
			}
		} else {
			CurlPage page = mPages.get(mCurrentIndex);
			if (page != null) {
				page.draw(canvas, new Rect(0, 0, w, h), 1);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (Math.abs(dx) > getWidth() / 10 && Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0 && mPageProvider != null && mCurrentIndex < mPageProvider.getPageCount()) {
					setCurrentIndex(mCurrentIndex + 1);
				} else if (dx > 0 && mCurrentIndex > 0) {
					setCurrentIndex(mCurrentIndex - 1);
				}
			} else {
				performClick();
			}
		}
		return true;
	}
}
