// Stand-in for the Google Maps add-on's MapController: it sets the span and centre that the
// view's Projection uses. There are no tiles, so nothing animates.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.mLatSpanE6 = latSpanE6;
		mMapView.mLonSpanE6 = lonSpanE6;
		mMapView.invalidate();
	}

	/**
	 * Jumps at once; the add-on animates there.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}
}
