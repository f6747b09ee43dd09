// Stand-in for AChartEngine's DefaultRenderer: the chart-wide drawing options and one SimpleSeriesRenderer per slice.
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private float mChartTitleTextSize = 15;
	private int mStartAngle = 0;
	private boolean mShowLabels = true;
	private boolean mShowLegend = true;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setChartTitleTextSize(int size) {
		mChartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	/** Angle in degrees, clockwise from 3 o'clock, where the first slice starts. */
	public void setStartAngle(int startAngle) {
		mStartAngle = startAngle;
	}

	public int getStartAngle() {
		return mStartAngle;
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	// A pie has no axes or grid and is drawn still (no pan, zoom or scroll handling), so these change nothing.
	public void setFitLegend(boolean fit) {
	}

	public void setShowAxes(boolean show) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setShowCustomTextGrid(boolean show) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setInScroll(boolean inScroll) {
	}
}
