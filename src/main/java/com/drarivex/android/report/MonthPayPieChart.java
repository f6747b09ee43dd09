package com.drarivex.android.report;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * The month's pie: slice i of the series is drawn in the colour of renderer i, clockwise from the
 * renderer's start angle. Slices are drawn as a ring, so the middle stays free for the total.
 */
public class MonthPayPieChart {
	private static final float RING_RATE = 0.4f;

	private CategorySeries mSeries;
	private DefaultRenderer mRenderer;
	private RectF mOval = new RectF();

	public MonthPayPieChart(CategorySeries series, DefaultRenderer renderer) {
		mSeries = series;
		mRenderer = renderer;
	}

	public CategorySeries getSeries() {
		return mSeries;
	}

	public DefaultRenderer getRenderer() {
		return mRenderer;
	}

	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int count = Math.min(mSeries.getItemCount(), mRenderer.getSeriesRendererCount());
		double total = 0;
		for (int i = 0; i < count; i++)
			total += mSeries.getValue(i);
		if (total <= 0)
			return;
		float radius = Math.min(width, height) / 2f * 0.8f;
		float ring = radius * RING_RATE;
		float cx = x + width / 2f;
		float cy = y + height / 2f;
		// The stroke is centred on the oval, so the oval sits half a ring inside the outer edge.
		mOval.set(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ring);
		float angle = mRenderer.getStartAngle();
		for (int i = 0; i < count; i++) {
			float sweep = (float) (mSeries.getValue(i) / total * 360);
			paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(mOval, angle, sweep, false, paint);
			angle += sweep;
		}
	}
}
