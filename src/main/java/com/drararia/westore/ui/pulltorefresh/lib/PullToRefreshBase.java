/*
 * A vertical LinearLayout with the header first and the subclass's refreshable view below it; a
 * negative top padding equal to the header's height hides the header. Interception claims a
 * downward drag past the touch slop once isReadyForPull reports the top. onTouchEvent then scrolls
 * by half the finger distance and switches between the pull and release states. Letting go in the
 * release state calls setRefreshing and then onRefresh; otherwise it calls onRefreshComplete.
 * onRefreshMore is not called by this code.
 */
package com.drararia.westore.ui.pulltorefresh.lib;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.androidclient.R;

/**
 * A refreshable view under a hidden header. Pulling the view down from its top shows the header, and
 * letting go once the header is fully shown starts a refresh: the header stays, showing the
 * refreshing state, and the listener's onRefresh is called; onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();

		void onRefreshMore();
	}

	/**
	 * Header states: reset and pull show the arrow with the pull label, release turns the arrow
	 * 180 degrees and shows the release label, and refreshing shows the progress view in place of
	 * the arrow.
	 */
	private static final int STATE_RESET = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;

	private T mRefreshableView;
	private View mHeader;
	private int mHeaderHeight;
	private int mState = STATE_RESET;
	private int mTouchSlop;
	private float mDownY;
	private boolean mPulling;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		addView(mHeader);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Measured with unspecified sizes before any layout, so that its natural height is known
		// for the hiding padding and the release threshold.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		setPadding(0, -mHeaderHeight, 0, 0);
		setState(STATE_RESET);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very top, so a pull down may begin. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Shows the refreshing state; the listener is not called. */
	public void setRefreshing() {
		setState(STATE_REFRESHING);
		// Scrolling by minus the header height brings the whole header into view above the
		// content.
		scrollTo(0, -mHeaderHeight);
	}

	public void onRefreshComplete() {
		// The updated time is stamped only after a real refresh; a pull let go too early also ends
		// here but keeps the old time.
		if (mState == STATE_REFRESHING) {
			((TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at)).setText(
					DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
		}
		setState(STATE_RESET);
		scrollTo(0, 0);
	}

	private void setState(int state) {
		mState = state;
		boolean refreshing = state == STATE_REFRESHING;
		mHeader.findViewById(R.id.pull_to_refresh_progress).setVisibility(refreshing ? VISIBLE : GONE);
		View arrow = mHeader.findViewById(R.id.pull_to_refresh_image);
		arrow.setVisibility(refreshing ? GONE : VISIBLE);
		arrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		((TextView) mHeader.findViewById(R.id.pull_to_refresh_text)).setText(refreshing
				? R.string.pull_to_refresh_refreshing_label
				: state == STATE_RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, no gesture is claimed, so the child keeps getting its touches.
		if (mState == STATE_REFRESHING) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The drag is halved: a finger 200 px below the down point reveals 100 px of header,
			// and the release state starts once this reaches the header height.
			int pull = (int) Math.max(0, ev.getY() - mDownY) / 2;
			scrollTo(0, -pull);
			setState(pull >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (mState == STATE_RELEASE) {
				setRefreshing();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				onRefreshComplete();
			}
			break;
		}
		return true;
	}
}
