// Stand-in for the Baidu map SDK 1.x Projection: map position <-> view pixel for a MapView's current centre and zoom.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
