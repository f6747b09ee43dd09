// Stand-in for the Baidu map SDK 1.x MapView: a ViewGroup that keeps a centre, a zoom level and a list of overlays,
// draws a plain grid for the map (no tiles are fetched) with the overlays on it, pans on drag, offers taps to the
// overlays, and places child views by MapView.LayoutParams. Positions map to pixels by Web Mercator (256 px tiles).
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 19;
	private static final double TILE = 256;
	private static final double MAX_LAT = 85.05112878;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();
	private final Paint mGridPaint = new Paint();
	private GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	private int mZoom = 12;

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;
	private final int mTouchSlop;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mGridPaint.setColor(Color.rgb(214, 210, 200));
		mGridPaint.setStrokeWidth(1);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** Height of the view in microdegrees of latitude. */
	public int getLatitudeSpan() {
		GeoPoint top = mProjection.fromPixels(getWidth() / 2, 0);
		GeoPoint bottom = mProjection.fromPixels(getWidth() / 2, getHeight());
		return Math.abs(top.getLatitudeE6() - bottom.getLatitudeE6());
	}

	/** Width of the view in microdegrees of longitude. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() / worldSize() * 360 * 1E6);
	}

	/** Nothing is fetched, so there is nothing to load ahead. */
	public void preLoad() {
	}

	/** Zooming is immediate here, so overlays are drawn at every level anyway. */
	public void setDrawOverlayWhenZooming(boolean draw) {
	}

	/**
	 * MapController.animateTo ends up here, and this stub moves the centre at once, while the real
	 * Baidu MapController.animateTo pans to the point over time.
	 */
	void setCenter(GeoPoint center) {
		mCenter = center;
		mapMoved();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mapMoved();
		return mZoom;
	}

	private void mapMoved() {
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return TILE * (1 << mZoom);
	}

	private double worldX(double lonDeg) {
		return (lonDeg + 180) / 360 * worldSize();
	}

	private double worldY(double latDeg) {
		double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latDeg)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double dx = worldX(in.getLongitudeE6() / 1E6) - worldX(mCenter.getLongitudeE6() / 1E6);
			double dy = worldY(in.getLatitudeE6() / 1E6) - worldY(mCenter.getLatitudeE6() / 1E6);
			out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(mCenter.getLongitudeE6() / 1E6) + x - getWidth() / 2.0;
			double wy = worldY(mCenter.getLatitudeE6() / 1E6) + y - getHeight() / 2.0;
			double lon = wx / worldSize() * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0, align = LayoutParams.TOP | LayoutParams.LEFT;
			ViewGroup.LayoutParams vlp = child.getLayoutParams();
			if (vlp instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) vlp;
				x = lp.x;
				y = lp.y;
				align = lp.alignment;
				if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
					mProjection.toPixels(lp.point, p);
					x += p.x;
					y += p.y;
				}
			}
			switch (align & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				x -= w;
				break;
			case Gravity.CENTER_HORIZONTAL:
				x -= w / 2;
				break;
			}
			switch (align & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.BOTTOM:
				y -= h;
				break;
			case Gravity.CENTER_VERTICAL:
				y -= h / 2;
				break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 222));
		drawGrid(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	private void drawGrid(Canvas canvas) {
		int step = (int) TILE;
		int ox = (int) Math.floorMod((long) Math.round(getWidth() / 2.0 - worldX(mCenter.getLongitudeE6() / 1E6)), (long) step);
		int oy = (int) Math.floorMod((long) Math.round(getHeight() / 2.0 - worldY(mCenter.getLatitudeE6() / 1E6)), (long) step);
		for (int x = ox; x < getWidth(); x += step)
			canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
		for (int y = oy; y < getHeight(); y += step)
			canvas.drawLine(0, y, getWidth(), y, mGridPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				mCenter = mProjection.fromPixels(Math.round(getWidth() / 2f - (x - mLastX)), Math.round(getHeight() / 2f - (y - mLastY)));
				mLastX = x;
				mLastY = y;
				mapMoved();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = mProjection.fromPixels((int) x, (int) y);
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, this)) {
						invalidate();
						break;
					}
				}
				performClick();
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP | LayoutParams.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.TOP | LayoutParams.LEFT);
	}

	/**
	 * Places a child either at a map position (point, then x/y as a pixel offset) or at view pixel x/y; the alignment
	 * (Gravity bits) says which part of the child sits there.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int LEFT = Gravity.LEFT;
		public static final int RIGHT = Gravity.RIGHT;
		public static final int TOP = Gravity.TOP;
		public static final int BOTTOM = Gravity.BOTTOM;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		static final int MODE_MAP = 0;
		static final int MODE_VIEW = 1;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_VIEW;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
