// Stand-in for the Google Maps add-on's MapView: the add-on and its tile service can't be had
// here, so this view draws a plain background and then each overlay.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mLatSpanE6 = 0;
	int mLonSpanE6 = 0;
	private boolean mSatellite = false;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private ZoomButtonsController mZoomButtonsController;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public void setBuiltInZoomControls(boolean on) {
		// No tiles to zoom, so no controls are shown.
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (mZoomButtonsController == null) mZoomButtonsController = new ZoomButtonsController(this);
		return mZoomButtonsController;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xFF304030 : 0xFFE8E4D8);
		// Draws each overlay once, with shadow false; the add-on also calls draw with shadow true.
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
