/*
 * Draws one dot per child of the bound FlowView and fills the dot at the FlowView's current screen
 * in the active colour. FlowView calls requestLayout after setAdapter and invalidate after each
 * page change, so the width and the filled dot follow its contents.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veltanor.androidclient.R;

/**
 * A row of dots, one per screen of a FlowView, the current one filled in the active colour.
 */
public class CircleFlowIndicator extends View {

	private FlowView mFlowView;
	private Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivePaint.setColor(context.getResources().getColor(R.color.circle_indicator_active_color));
		mInactivePaint.setColor(context.getResources().getColor(R.color.circle_indicator_inactive_color));
		// A dot radius of 3 density-independent pixels, converted to pixels.
		mRadius = 3 * context.getResources().getDisplayMetrics().density;
	}

	public void setViewFlow(FlowView flowView) {
		mFlowView = flowView;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = mFlowView == null ? 0 : mFlowView.getViewsCount();
		// Each dot takes a slot four radii wide; e.g. 5 screens at a radius of 6 px ask for 120 px
		// plus padding, and the height is one dot's diameter plus padding.
		setMeasuredDimension(
				resolveSize((int) (count * mRadius * 4) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (mRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFlowView == null) {
			return;
		}
		int count = mFlowView.getViewsCount();
		float step = mRadius * 4;
		// Centres the row of dot centres in the view; e.g. width 200, 3 dots and a step of 24 give
		// (200 - 48) / 2 = 76, so the centres fall at 76, 100 and 124.
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * step, getHeight() / 2f, mRadius,
					i == mFlowView.getSelectedItemPosition() ? mActivePaint : mInactivePaint);
		}
	}
}
