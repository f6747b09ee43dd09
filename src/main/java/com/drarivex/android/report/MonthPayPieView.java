package com.drarivex.android.report;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows a MonthPayPieChart. maskWidth and maskHeight are the chart's square size, shared by all
 * pages once the first page has been laid out.
 */
public class MonthPayPieView extends View {
	public static int maskHeight = 0;
	public static int maskWidth = 0;

	private MonthPayPieChart mChart;
	private Paint mPaint = new Paint();

	public MonthPayPieView(Activity context, MonthPayPieChart chart) {
		super(context);
		mChart = chart;
	}

	/**
	 * Safe from any thread: the chart is redrawn on the UI thread.
	 */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}
}
