// Stand-in for the Baidu map SDK 1.x MapController: moves and zooms its MapView.
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		if (point != null)
			mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoom(zoom - 1) != zoom;
	}
}
