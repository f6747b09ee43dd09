package com.drarivex.android.report.yearly;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The scroller of a yearly report's bars; ReportPager asks it whether it can still scroll before
 * it turns the page.
 */
public class ReportHorizontalScrollView extends HorizontalScrollView {

	public ReportHorizontalScrollView(Context context) {
		super(context);
	}

	public ReportHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReportHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
