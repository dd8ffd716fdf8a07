// Stand-in for the Google Maps add-on's Overlay: a layer that MapView draws over its background.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
