/*
 * Reads a binary log file named by the launching intent, extracts its GPS fixes and draws them as
 * a red line over a map centred and zoomed on their bounding box. onCreate opens the file and
 * hands the stream to createRoute, which parses the whole file twice: once to count the 56-byte
 * fix records, then again to fill an exactly sized point array while widening the latitude and
 * longitude bounds. The map view is set up and the overlay added only when that succeeds. The
 * overlay reads the shared point array and count each time the map draws.
 */
package com.caldemex.pdash;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

//
// Draw a GPS route on a map image
//

public class RouteMapper extends MapActivity
{
	/**
	 * Key under which the launching intent carries the path of the log file.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";
	final static int MAP_REQUEST = 2; // route map request
	MapView mMapView;
	/**
	 * Points and bounds are in microdegrees (degrees times 1,000,000), as GeoPoint takes them; the
	 * bounds start inverted so a first fix within 81 degrees of latitude sets both ends.
	 */
	GeoPoint mRoutePoints[];
	int mMinLatitude = 81 * 1000000;
	int mMaxLatitude = -81 * 1000000;
	int mMinLongitude = 181 * 1000000;
	int mMaxLongitude = -181 * 1000000;
	/**
	 * Counted in the first pass, then reset and recounted as the array is filled; the overlay
	 * draws this many points.
	 */
	int mNFixes = 0;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapview);

		Intent i = getIntent();
		// Without the extra, or if the file cannot be opened, the layout shows with no route and
		// the map is not configured.
		if (i.hasExtra(EXTRA_FILE_PATH)) {
			String path = i.getStringExtra(EXTRA_FILE_PATH);
			File f = new File(path);
			InputStream inStream;
			try {
				inStream = (InputStream) new FileInputStream(f);
			} catch (FileNotFoundException e) {
				return;
			}
			// The map is configured only for at least three fixes that are not all at one point.
			if (createRoute(inStream)) {
				mMapView = (MapView) findViewById(R.id.mapview);
				mMapView.setBuiltInZoomControls(true);
				mMapView.getZoomButtonsController().setAutoDismissed(false);
				mMapView.getOverlays().add(new MyOverlay());
				mMapView.setSatellite(false);

				MapController mapc = mMapView.getController();
				// e.g. latitudes 45,000,000 and 45,010,000 give a span of 10,000 and a centre of
				// 45,005,000; the sums fit in an int because each value is at most 181,000,000 in
				// size.
				mapc.zoomToSpan(mMaxLatitude - mMinLatitude, mMaxLongitude - mMinLongitude);
				mapc.animateTo(new GeoPoint((mMaxLatitude + mMinLatitude)/2, (mMaxLongitude + mMinLongitude)/2));
			}
		}
    }

	/**
	 * MapActivity requires this; false reports that no driving directions are shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Holds the whole file; bytebuffer wraps the same array so parsing reads it in sequence.
	 */
	byte bigbuf[];
	ByteBuffer bytebuffer;
	
	private boolean createRoute(InputStream inStream) {
		GpsFix gpsFix = new GpsFix();
		boolean gotit = true;
		long filesize = 0;
		
        try {
			// For a FileInputStream this is an estimate of the bytes left, here the whole file.
			filesize = inStream.available();
		}
        catch (IOException e) { gotit = false; }

        // files this short hold no usable route
        if (filesize <= 112) return false;

        bigbuf = new byte[(int) filesize];
        bytebuffer = ByteBuffer.wrap(bigbuf);

        DataInputStream in;
		try
		{
	        in = new DataInputStream(new BufferedInputStream(inStream, 8192));
	        in.read(bigbuf, 0, (int) filesize);
	        in.close();
		}
		catch (EOFException e) { gotit = false; }
		catch (IOException e) { gotit = false; }

		// and now, we have it all

		if (gotit) {
			// The version is read in the buffer's default big-endian order; a value over 1000
			// switches the order used for every later read.
			int version = bytebuffer.getInt();
			if (version > 1000) bytebuffer.order(null); // file was written in the other byte order
			byte data[] = new byte[256];
			int len;
			long nused;
			// Parsing stops once five or fewer bytes remain, so a short trailing fragment is
			// ignored.
			int maxAvail = bigbuf.length - 5;

			// first pass: count the gps fixes
        	nused = 4; // the version is already read
        	while (nused < maxAvail) {
	            int type = -1;

        		// Each record starts with one length byte; a value at or above
        		// Logging.TaggedIndicator marks a tagged record whose type is the TagValue bits
        		// shifted down by four and whose length is the TaggedLength bits, and smaller
        		// values are the plain length.
        		len = (int) bytebuffer.get();
				len &= 0xff;
				if (len >= Logging.TaggedIndicator) {
					type = len & Logging.TagValue;
					type >>= 4;
					len &= Logging.TaggedLength;
				}
	            nused++;

	            // A record that would run past the end of the file ends parsing, so a truncated
	            // last record is dropped.
	            if (nused + (long) len > bigbuf.length) break;
	            
	            // A zero-length record consumes only its length byte.
	            if (len == 0) continue;

	            if (type >= 0) {
					bytebuffer.get(data, 0, len);
	            } else if (len == 56) {
					gpsFix.fields = bytebuffer.getInt();
					bytebuffer.getInt(); // converted to double seconds, ignore for this
					gpsFix.timestamp = bytebuffer.getDouble();
					gpsFix.altitude = bytebuffer.getDouble();
					gpsFix.heading = bytebuffer.getDouble();
					gpsFix.latitude = bytebuffer.getDouble();
					gpsFix.longitude = bytebuffer.getDouble();
					gpsFix.velocity = bytebuffer.getDouble();
					mNFixes++;
	            } else {
	            	bytebuffer.get(data, 0, len);
	            }
	            nused += (long) len;
	        }

			// second pass: collect the route points and their bounds
			((Buffer) bytebuffer).rewind();
			bytebuffer.getInt(); // skip the version
			// The count sizes the array exactly and is then reused as the fill index.
			if (mNFixes < 3) return false;
			mRoutePoints = new GeoPoint[mNFixes];
			mNFixes = 0;
			nused = 4;
			while (nused < maxAvail) {
	            int type = -1;

        		len = (int) bytebuffer.get();
				len &= 0xff;
				if (len >= Logging.TaggedIndicator) {
					type = len & Logging.TagValue;
					type >>= 4;
					len &= Logging.TaggedLength;
				}
        		nused++;
	            if (nused + (long) len > bigbuf.length) break;
	            
	            if (len == 0) continue;

	            if (type >= 0) {
					bytebuffer.get(data, 0, len);
	            } else if (len == 56) {
					gpsFix.fields = bytebuffer.getInt();
					bytebuffer.getInt(); // converted to double seconds, ignore for this
					gpsFix.timestamp = bytebuffer.getDouble();
					gpsFix.altitude = bytebuffer.getDouble();
					gpsFix.heading = bytebuffer.getDouble();
					gpsFix.latitude = bytebuffer.getDouble();
					gpsFix.longitude = bytebuffer.getDouble();
					gpsFix.velocity = bytebuffer.getDouble();

					// Degrees become microdegrees by truncation toward zero, e.g. 45.1234567
					// becomes 45,123,456.
					int latu = (int) (gpsFix.latitude * 1000000);
					int lonu = (int) (gpsFix.longitude * 1000000);

					GeoPoint gp = new GeoPoint(latu, lonu);
					if (latu < mMinLatitude) mMinLatitude = latu;
					if (latu > mMaxLatitude) mMaxLatitude = latu;
					if (lonu < mMinLongitude) mMinLongitude = lonu;
					if (lonu > mMaxLongitude) mMaxLongitude = lonu;
					mRoutePoints[mNFixes++] = gp;
	            } else {
	            	bytebuffer.get(data, 0, len);
	            }
	            nused += (long) len;
	        }

			int deltaLatitude = mMaxLatitude - mMinLatitude;
			int deltaLongitude = mMaxLongitude - mMinLongitude;
			// A zero span in both directions means every fix is at one point, which is rejected.
			return deltaLatitude != 0 || deltaLongitude != 0;
		}

		return false;
	}

	/**
	 * Draws the route as a stroked path in screen pixels, built from the shared point array with
	 * the map's projection.
	 */
	class MyOverlay extends Overlay {
		Paint mPaint = new Paint();
		Path mPath = new Path();
		android.graphics.Point pixel = new android.graphics.Point();
		android.graphics.Point lastPoint = new android.graphics.Point();
		/**
		 * nSkipped counts points dropped in the latest rebuild; nChecks counts draws since the
		 * last rebuild.
		 */
		int nSkipped = 0;
		int nChecks = 0;

		public MyOverlay() {
			super();
			mPaint.setDither(true);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
		}
		public void draw(Canvas canvas, MapView mapv, boolean shadow) {
			super.draw(canvas, mapv, shadow);

			if (mNFixes >= 2) {
				nChecks++;
				// reuse the cached path, rebuilding it every 6th draw
				if (!mPath.isEmpty() && nChecks < 6) {
					canvas.drawPath(mPath, mPaint);
					return;
				}
				// Pixel positions come from the projection at build time, so the old path is
				// discarded and rebuilt from the current one.
				if (!mPath.isEmpty()) {
					nChecks = 0;
					mPath.reset();
				}
				Projection projection = mapv.getProjection();

				projection.toPixels(mRoutePoints[0], pixel);
				mPath.moveTo(pixel.x, pixel.y);
				lastPoint.x = pixel.x;
				lastPoint.y = pixel.y;
				nSkipped = 0;

				for (int i = 1; i < mNFixes; i++) {
					projection.toPixels(mRoutePoints[i], pixel);
					// A point that projects onto the last pixel drawn adds nothing visible, so it
					// is left out; on a zoomed-out map many consecutive fixes collapse this way.
					if (pixel.x == lastPoint.x && pixel.y == lastPoint.y) {
						nSkipped++;
						continue;
					}
	
					mPath.lineTo(pixel.x, pixel.y);
					lastPoint.x = pixel.x;
					lastPoint.y = pixel.y;
				}

				canvas.drawPath(mPath, mPaint);
			}
		}
	}
}
