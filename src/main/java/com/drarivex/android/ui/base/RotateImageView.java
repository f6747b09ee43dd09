package com.drarivex.android.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivex.android.R;

/**
 * A spinning image used as a busy indicator: while shown, its picture turns a full circle every
 * second (rotator_pi_small when the layout gives none).
 */
public class RotateImageView extends ImageView {

	private long mStartTime = -1;

	public RotateImageView(Context context) {
		this(context, null);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getDrawable() == null) {
			setImageResource(R.drawable.rotator_pi_small);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		if (mStartTime < 0) {
			mStartTime = now;
		}
		float degrees = ((now - mStartTime) % 1000) * 360f / 1000f;
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
		if (isShown()) {
			postInvalidateDelayed(30);
		}
	}

	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE) {
			invalidate();
		}
	}
}
