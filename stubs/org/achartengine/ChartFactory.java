// Stand-in for AChartEngine's ChartFactory: the Intent that shows a pie chart in GraphicalActivity.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {
	static final String SERIES = "series";
	static final String RENDERER = "renderer";
	static final String TITLE = "title";

	public static Intent getPieChartIntent(Context context, CategorySeries series, DefaultRenderer renderer, String activityTitle) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(SERIES, series);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}
}
