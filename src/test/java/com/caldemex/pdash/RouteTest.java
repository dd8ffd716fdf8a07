/*
 * Covers the ride-log picker and the route map. ride() writes a real log through Logging with a
 * chosen number of GPS fixes. The tests then open it with the picker, which starts RouteMapper
 * with the file path as an extra, or they build the RouteMapper intent by hand. draw() lays the
 * MapView out at the 800 by 480 screen size and renders it into a bitmap, so the track can be
 * checked pixel by pixel.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTest {
	/** A ride log as the app writes it: bus data, battery, and a fix every 100 m or so. */
	private static File ride(PDashMain main, int fixes) {
		// Each fix is preceded by one bus frame and one battery value, so a fix sits between other
		// kinds of records as in a ride.
		Logging log = new Logging(main);
		log.enable();
		GpsFix fix = new GpsFix();
		for (int i = 0; i < fixes; i++) {
			// The header value works out to 0x80 | 0x40 | 4, which is 0xC4.
			log.logData(new int[] { 0, 0, 0x1B, 0x02, 0x17, 0x70 }, 0x80 | 4 << 4 | 4, 2);
			log.logBattery(13.8f);
			fix.fields = 0x37;
			// Latitude grows by 0.001 and longitude by 0.0015 per fix, so the track runs
			// north-east, with the last fix right of and above the first.
			fix.latitude = 43.07 + i * 0.001;
			fix.longitude = -89.40 + i * 0.0015;
			log.logGPS(fix);
		}
		// mFileName is read only after Finish(), so the returned file has all its records.
		log.Finish();
		return new File(log.mFileName);
	}

	private static Dialog picker(Rider r) {
		r.menu(R.id.filepicker);
		return ShadowDialog.getLatestDialog();
	}

	private static ListView list(Dialog d) {
		return (ListView) d.findViewById(R.id.list);
	}

	@Test
	public void pickerListsFoldersThenLogsOpensAFolderAndDeletes() throws Exception {
		Rider r = new Rider();
		File log = ride(r.main, 3);
		// The first log is moved into a subfolder and a second log is written beside it; notes.txt
		// is not a log, so the top level lists only the folder and the newer log.
		File folder = new File(log.getParentFile(), "2026");
		folder.mkdir();
		File old = new File(folder, "old.dat");
		assertTrue(log.renameTo(old));
		File newer = ride(r.main, 3);
		new File(log.getParentFile(), "notes.txt").createNewFile();

		Dialog d = picker(r);
		ListView lv = list(d);
		assertEquals(2, lv.getCount());
		// The folder is listed before the log.
		assertEquals(folder, lv.getItemAtPosition(0));
		assertEquals(newer, lv.getItemAtPosition(1));

		lv.performItemClick(null, 1, 0);                   // selects the newer log
		lv.performItemClick(null, 0, 0);                   // opens the folder, which is not selected
		assertEquals("", ((TextView) d.findViewById(R.id.selected_file)).getText().toString());
		// Opening a folder clears any selection, so Route finds nothing selected and starts no
		// activity.
		d.findViewById(R.id.route_obj).performClick();
		assertNull(shadowOf(r.main).getNextStartedActivity());
		assertEquals(1, lv.getCount());
		assertEquals(old, lv.getItemAtPosition(0));
		lv.performItemClick(null, 0, 0);                   // selects the log
		assertEquals("old.dat", ((TextView) d.findViewById(R.id.selected_file)).getText().toString());
		d.findViewById(R.id.delete_obj).performClick();
		// Delete removes the file from disk and refreshes the list, which then empties.
		assertFalse(old.exists());
		assertEquals(0, lv.getCount());

		// Back from inside a folder goes up one level and lists the folder and the newer log
		// again.
		d.onBackPressed();                                 // up a folder
		assertEquals(2, lv.getCount());
		d.findViewById(R.id.cancel_obj).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void routeShowsTheLogsTrackInRedOnTheMap() throws Exception {
		Rider r = new Rider();
		File log = ride(r.main, 20);
		Dialog d = picker(r);
		// The new log is the only entry, at position 0.
		list(d).performItemClick(null, 0, 0);
		d.findViewById(R.id.route_obj).performClick();
		Intent route = shadowOf(r.main).getNextStartedActivity();
		assertEquals(RouteMapper.class.getName(), route.getComponent().getClassName());
		assertEquals(log.getAbsolutePath(), route.getStringExtra(RouteMapper.EXTRA_FILE_PATH));

		RouteMapper mapper = Robolectric.buildActivity(RouteMapper.class, route).setup().get();
		// Every fix written by ride() is read back.
		assertEquals(20, mapper.mNFixes);
		MapView map = (MapView) mapper.findViewById(R.id.mapview);
		assertEquals(1, map.getOverlays().size());
		Bitmap shown = draw(map);
		int red = 0;
		// Every second pixel is sampled, and only pure opaque red is counted as track.
		for (int x = 0; x < 800; x += 2)
			for (int y = 0; y < 480; y += 2)
				if (shown.getPixel(x, y) == 0xffff0000) red++;
		assertTrue("red pixels: " + red, red > 100);
		// The first and last fixes land at opposite corners of the track's span.
		android.graphics.Point first = map.getProjection().toPixels(mapper.mRoutePoints[0], null);
		android.graphics.Point last = map.getProjection().toPixels(mapper.mRoutePoints[19], null);
		assertTrue(first.x < last.x && first.y > last.y);
		// The position is clamped to 798 and 478 so it stays inside the bitmap even if the fix
		// falls at the edge.
		assertEquals(0xffff0000, shown.getPixel(Math.min(first.x, 798), Math.min(first.y, 478)));
	}

	@Test
	public void aLogWithTooFewFixesShowsAnEmptyMapAndNothingSelectedStartsNothing() throws Exception {
		Rider r = new Rider();
		// A log with only two fixes; the first Route click comes before anything is picked.
		ride(r.main, 2);
		Dialog d = picker(r);
		d.findViewById(R.id.route_obj).performClick();
		assertNull(shadowOf(r.main).getNextStartedActivity());

		list(d).performItemClick(null, 0, 0);
		d.findViewById(R.id.route_obj).performClick();
		RouteMapper mapper = Robolectric.buildActivity(RouteMapper.class, shadowOf(r.main).getNextStartedActivity()).setup().get();
		MapView map = (MapView) mapper.findViewById(R.id.mapview);
		assertEquals(0, map.getOverlays().size());
		Bitmap shown = draw(map);
		// With no overlay, the corner and the center have the same color, so nothing is drawn over
		// the map.
		assertEquals(shown.getPixel(10, 10), shown.getPixel(400, 240));
	}

	@Test
	public void aLogCutShortInItsLastFixShowsTheRouteUpToIt() throws Exception {
		Rider r = new Rider();
		File log = ride(r.main, 5);
		byte[] all = Files.readAllBytes(log.toPath());
		// Dropping the last 3 bytes breaks the fifth fix; the four whole fixes before it are still
		// read and drawn.
		Files.write(log.toPath(), Arrays.copyOf(all, all.length - 3));  // the phone died mid-record
		Intent route = new Intent(r.main, RouteMapper.class).putExtra(RouteMapper.EXTRA_FILE_PATH, log.getAbsolutePath());
		RouteMapper mapper = Robolectric.buildActivity(RouteMapper.class, route).setup().get();
		assertEquals(4, mapper.mNFixes);
		assertEquals(1, ((MapView) mapper.findViewById(R.id.mapview)).getOverlays().size());
	}

	/**
	 * The map is measured, laid out at 800 by 480 and drawn into an ARGB bitmap.
	 */
	private static Bitmap draw(MapView map) {
		map.measure(800, 480);
		map.layout(0, 0, 800, 480);
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b;
	}
}
