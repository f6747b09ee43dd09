package com.drarivex.android.report;

import android.content.Context;

import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Base of the charts that open in their own screen.
 */
public abstract class AbstractChart implements IChart {
	protected Context context;

	public AbstractChart(Context context) {
		this.context = context;
	}

	/**
	 * One series renderer per colour, in order.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
