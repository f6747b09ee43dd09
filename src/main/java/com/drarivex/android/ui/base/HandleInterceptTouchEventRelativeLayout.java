/*
 * A RelativeLayout whose interception of touch events can be given to an outside listener. This
 * lets code that owns the layout decide whether child touches are taken by the layout.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class HandleInterceptTouchEventRelativeLayout extends RelativeLayout {
	public HandleInterceptTouchEventRelativeLayout(Context context) {
		super(context);
	}

	public HandleInterceptTouchEventRelativeLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public HandleInterceptTouchEventRelativeLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnInterceptTouchEventListener listener;
	
	public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
		this.listener = listener;
	}
	
	public OnInterceptTouchEventListener getOnInterceptTouchEventListener() {
		return this.listener;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a listener is set, its answer alone decides interception and the default
		// RelativeLayout logic is skipped. Passing null restores the default.
		return listener != null ? listener.onInterceptTouchEvent(ev) : super.onInterceptTouchEvent(ev);
	}
	
	

	public static interface OnInterceptTouchEventListener {
		public boolean onInterceptTouchEvent(MotionEvent ev);
	}
}
