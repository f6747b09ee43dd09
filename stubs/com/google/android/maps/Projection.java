// Stand-in for the Google Maps v1 add-on (maps.jar) Projection: map position <-> view pixel for a MapView's current centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
