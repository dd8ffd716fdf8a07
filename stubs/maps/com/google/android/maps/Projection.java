// Stand-in for the Google Maps add-on's Projection: it turns a GeoPoint into a pixel of the view,
// with the centre in the middle and the span filling the view at one scale for both axes.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		int w = mMapView.getWidth();
		int h = mMapView.getHeight();
		// Linear in degrees, unlike the add-on's Mercator projection.
		double scale = Math.min(mMapView.mLonSpanE6 > 0 ? (double) w / mMapView.mLonSpanE6 : Double.MAX_VALUE,
				mMapView.mLatSpanE6 > 0 ? (double) h / mMapView.mLatSpanE6 : Double.MAX_VALUE);
		if (scale == Double.MAX_VALUE) scale = 1.0;
		out.x = (int) Math.round(w / 2.0 + (in.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) * scale);
		out.y = (int) Math.round(h / 2.0 - (in.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) * scale);
		return out;
	}
}
