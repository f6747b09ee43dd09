/*
 * A plain View used as one bar of a chart, resized by writing its layout params. growToHeight
 * animates the bar through the barHeight getter and setter pair, from its current height to the
 * requested height plus a fixed 3dp floor, so a zero amount still shows a stub.
 */
package com.drarivex.android.report.yearly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.nineoldandroids.animation.ObjectAnimator;
import com.drarivex.android.util.ImageManageUtil;

public class BarView extends View {
	public static final int minHeight = ImageManageUtil.dip2pix(3);
	public BarView(Context context) {
		super(context);
	}

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getBarWidth() {
		return getWidth();
	}
	
	public void setBarWidth(int width) {
		// Needs layout params, so the bar must already sit in a parent layout.
		getLayoutParams().width = width;
		requestLayout();
	}
	
	public int getBarHeight() {
		return getHeight();
	}
	
	public void setBarHeight(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}
	
	public void growToHeight(int height) {
		// The "barHeight" name binds the animator to setBarHeight; a request of 0 ends at
		// minHeight, and a request of 100 ends at minHeight + 100.
		ObjectAnimator animator = ObjectAnimator.ofInt(this, "barHeight", getBarHeight(), BarView.minHeight + height);
		animator.setInterpolator(new DecelerateInterpolator(2));
		animator.setDuration(600);
		animator.start();
	}
}
