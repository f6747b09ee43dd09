/*
 * Shows a centred icon that switches to a busy image and plays a repeating animation while work
 * runs, then goes back to the idle image. The view's clickable flag doubles as the busy flag.
 * rotate() clears it and starts the animation, reset() sets it and lets the animation wind down,
 * and onAnimationEnd restores the idle image. setDark and setLarge choose the image pair and apply
 * it at once to match the current busy state.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.R;

public class PiRefreshButton extends FrameLayout {
	private ImageView iv = null;
	private Animation rotate;
	private int rotatorResource = R.drawable.rotator_pi_small;
	private int loadingResource = R.drawable.loading_pi_small;
	private boolean dark = false;
	private boolean large = false;

	public PiRefreshButton(Context context) {
		super(context);
		init();
	}

	public PiRefreshButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PiRefreshButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		iv = new ImageView(getContext());
		addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		rotate = AnimationUtils.loadAnimation(getContext(),
				R.anim.pi_loading_rotate);
		rotate.setAnimationListener(animListener);
		rotate.setRepeatCount(Animation.INFINITE);

		// configureResouce shows the busy image when the view is not clickable, so the idle image
		// is set again right after it.
		configureResouce();
		iv.setImageResource(rotatorResource);
	}

	private AnimationListener animListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			iv.setImageResource(rotatorResource);
		}
	};

	public void rotate() {
		// Runs only while clickable, so a second call during the animation does nothing. A view
		// never made clickable (by a click listener, the clickable attribute or reset()) never
		// animates.
		if (isClickable()) {
			setClickable(false);
			rotate.setRepeatCount(Animation.INFINITE);
			iv.setImageResource(loadingResource);
			iv.startAnimation(rotate);
		}
	}

	public void reset() {
		setClickable(true);
		// With a repeat count of 0, a running animation stops after its current cycle instead of
		// being cut, and the listener then restores the idle image. When the view isn't visible,
		// the animation is cleared and the idle image is set here directly.
		rotate.setRepeatCount(0);
		if (getVisibility() != View.VISIBLE) {
			iv.clearAnimation();
			iv.setImageResource(rotatorResource);
		}
	}

	public void setLarge(boolean large) {
		this.large = large;
		configureResouce();
	}

	public void setDark(boolean dark) {
		this.dark = dark;
		configureResouce();
	}

	private void configureResouce() {
		if (dark) {
			rotatorResource = R.drawable.rotator_pi_small_dark;
			loadingResource = R.drawable.loading_pi_small_dark;
		} else {
			rotatorResource = R.drawable.rotator_pi_small;
			loadingResource = R.drawable.loading_pi_small;
		}
		// Large overrides dark: with both set, the plain large pair is used.
		if (large) {
			rotatorResource = R.drawable.rotator_pi;
			loadingResource = R.drawable.loading_pi;
		}

		if (isClickable()) {
			iv.setImageResource(rotatorResource);
		} else {
			iv.setImageResource(loadingResource);
		}
	}
}
