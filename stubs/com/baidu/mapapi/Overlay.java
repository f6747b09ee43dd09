// Stand-in for the Baidu map SDK 1.x Overlay: something a MapView draws over the map and offers taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {

	/** Called by MapView.dispatchDraw, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at p; true if this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
