/*
 * Adds one child per adapter item in setAdapter and lays the children out one view width apart, so
 * screen i spans x from i*width to (i+1)*width and the shown screen follows the horizontal scroll.
 * Touch handling starts a drag once the finger passes the touch slop and moves more sideways than
 * up or down. The drag moves the scroll with the finger, kept within the children. On release a
 * screen is picked from the position or the fling speed. smoothScrollToScreen starts a Scroller
 * that computeScroll advances on each frame, and it makes the indicator redraw.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Shows an adapter's views one screen at a time, side by side; a horizontal swipe pages to the next
 * or previous screen.
 */
public class FlowView extends ViewGroup {

	/**
	 * Pixels per second a release must exceed to flip one screen, wherever the drag stopped.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastX, mDownX, mDownY;
	private boolean mDragging;
	private int mCurrentScreen;
	/**
	 * Told not to intercept once a horizontal drag starts, so the vertical scroll stops taking the
	 * touch stream.
	 */
	private FlowScrollView mParentScrollView;
	private CircleFlowIndicator mIndicator;

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setParentScrollView(FlowScrollView scrollView) {
		mParentScrollView = scrollView;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0, c = adapter.getCount(); i < c; i++) {
			// All adapter views are created up front, with no recycling.
			addView(adapter.getView(i, null, this));
		}
		mCurrentScreen = 0;
		scrollTo(0, 0);
		if (mIndicator != null) {
			mIndicator.requestLayout();
		}
	}

	public int getViewsCount() {
		return getChildCount();
	}

	public int getSelectedItemPosition() {
		return mCurrentScreen;
	}

	public void smoothScrollToScreen(int screen) {
		// Clamps the target to the range of the children; with no children the upper bound is -1
		// and the result is 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = screen * getWidth() - getScrollX();
		// The duration is twice the distance in milliseconds; e.g. a 360 px scroll takes 720 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		mCurrentScreen = screen;
		if (mIndicator != null) {
			mIndicator.invalidate();
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly this view's size, so one child fills one screen.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			// On a size change the scroll is set to the current screen's left edge, so the same
			// screen stays in view at the new width.
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Claims the gesture only past the slop and when it is mostly horizontal; once
			// mDragging is true, returning it sends the later events to onTouchEvent.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				startDrag(ev);
			}
			break;
		}
		return mDragging;
	}

	private void startDrag(MotionEvent ev) {
		mDragging = true;
		mLastX = ev.getX();
		if (mParentScrollView != null) {
			mParentScrollView.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts a drag here too for moves that reach onTouchEvent without passing through the
			// interception above.
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				startDrag(ev);
			}
			if (mDragging) {
				int max = (getChildCount() - 1) * getWidth();
				// Moving the finger left makes mLastX minus the new x positive, which scrolls
				// toward the next screen; the result is clamped between the first and the last
				// screen.
				int x = getScrollX() + (int) (mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, max)), 0);
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Rounds to the nearest screen: with width 400 and scroll 620, (620 + 200) / 400 = 2.
			// Math.max(1, width) avoids dividing by zero before layout.
			int screen = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
			// A fast fling overrides the position: positive velocity, finger moving right, goes
			// one screen back from the current one, negative goes one forward.
			if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
				screen = mCurrentScreen - 1;
			} else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				screen = mCurrentScreen + 1;
			}
			smoothScrollToScreen(screen);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
