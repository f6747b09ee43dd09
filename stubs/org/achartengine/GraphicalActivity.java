// Stand-in for AChartEngine's GraphicalActivity: a screen with the pie chart that ChartFactory put in its Intent.
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(ChartFactory.TITLE));
		CategorySeries series = (CategorySeries) getIntent().getSerializableExtra(ChartFactory.SERIES);
		DefaultRenderer renderer = (DefaultRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER);
		setContentView(new PieView(this, series, renderer));
	}

	private static class PieView extends View {
		private final CategorySeries mSeries;
		private final DefaultRenderer mRenderer;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF mOval = new RectF();

		PieView(Context context, CategorySeries series, DefaultRenderer renderer) {
			super(context);
			mSeries = series;
			mRenderer = renderer;
			setBackgroundColor(Color.BLACK);
		}

		private int colorOf(int i) {
			int n = mRenderer.getSeriesRendererCount();
			return n == 0 ? Color.GRAY : mRenderer.getSeriesRendererAt(i % n).getColor();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int n = mSeries.getItemCount();
			double total = 0;
			for (int i = 0; i < n; i++)
				total += mSeries.getValue(i);
			float textSize = mRenderer.getChartTitleTextSize();
			int legendHeight = mRenderer.isShowLegend() ? (int) (n * textSize * 1.4f) : 0;
			float radius = Math.min(getWidth(), getHeight() - legendHeight) / 2f * 0.8f;
			float cx = getWidth() / 2f, cy = (getHeight() - legendHeight) / 2f;
			mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			mPaint.setTextSize(textSize);
			float angle = mRenderer.getStartAngle();
			for (int i = 0; i < n && total > 0; i++) {
				float sweep = (float) (mSeries.getValue(i) / total * 360);
				mPaint.setColor(colorOf(i));
				canvas.drawArc(mOval, angle, sweep, true, mPaint);
				if (mRenderer.isShowLabels()) {
					double mid = Math.toRadians(angle + sweep / 2);
					mPaint.setColor(Color.WHITE);
					canvas.drawText(mSeries.getCategory(i), cx + (float) Math.cos(mid) * radius * 1.05f, cy + (float) Math.sin(mid) * radius * 1.05f, mPaint);
				}
				angle += sweep;
			}
			for (int i = 0; mRenderer.isShowLegend() && i < n; i++) {
				float y = getHeight() - legendHeight + (i + 1) * textSize * 1.4f;
				mPaint.setColor(colorOf(i));
				canvas.drawRect(10, y - textSize, 10 + textSize, y, mPaint);
				mPaint.setColor(Color.WHITE);
				canvas.drawText(mSeries.getCategory(i), 20 + textSize, y, mPaint);
			}
		}
	}
}
