// Stand-in for the Baidu map SDK 1.x OverlayItem: a point with an optional marker of its own.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	/** The marker is drawn with its own bounds, relative to the item's pixel. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
