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

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivePaint.setColor(context.getResources().getColor(R.color.circle_indicator_active_color));
		mInactivePaint.setColor(context.getResources().getColor(R.color.circle_indicator_inactive_color));
	}

	public void setViewFlow(FlowView flowView) {
		mFlowView = flowView;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFlowView == null) {
			return;
		}
		int count = mFlowView.getViewsCount();
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius,
					i == mFlowView.getSelectedItemPosition() ? mActivePaint : mInactivePaint);
		}
	}
}
