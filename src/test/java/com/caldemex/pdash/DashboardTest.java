/*
 * Drives the dashboard under Robolectric on an 800x480 landscape screen, through the Rider helper.
 * The tests cycle skins with taps left and right of centre and check the choice after the activity
 * pauses. They tap gauges to reset trips and set fuel, and play, pause and restart the demo ride
 * from the connection lamp. They also check that, without a licence, frames go blank after ten
 * minutes unless the demo plays.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
	@Test
	public void tapsRightAndLeftOfCentreCycleTheSkinsAndTheChoiceIsKept() throws Exception {
		Rider r = new Rider();
		r.skin("default_analog");
		// A tap right of centre steps forward; later taps at x = 260 step back: digital, analog,
		// classic-blkmetal, then round to vrod_plus.
		r.tap(780, 400);
		assertEquals("default_digital", r.skin());
		assertEquals("default_digital", r.sup.sConfig.mActiveSkin);
		r.tap(260, 360);
		assertEquals("default_analog", r.skin());
		r.tap(260, 360);
		assertEquals("classic-blkmetal", r.skin());
		r.tap(260, 360);
		assertEquals("vrod_plus", r.skin());  // wraps round to the last
		// The chosen skin is expected in the "pdash" preferences only once the activity has
		// paused.
		r.controller.pause();
		assertEquals("vrod_plus", r.main.getSharedPreferences("pdash", 0).getString("ActiveSkin", null));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-port-mdpi")
	public void aPortraitScreenShowsThePortraitSkins() throws Exception {
		Rider r = new Rider();
		assertEquals(Supervisor.PORTRAIT_MODE, r.sup.mOrientation);
		assertEquals(2, r.sup.mSkins.size());
		assertTrue(r.sup.GetSkinDir().contains("/skins-port/"));
		assertTrue(r.sup.mGauges[Supervisor.AnalogSpeedObject].mShow || r.sup.mGauges[Supervisor.SpeedObject].mShow);
	}

	@Test
	public void gaugeTapsResetTripsFillTheTankSetTheLevelAndChangeSkin() throws Exception {
		Rider r = new Rider();
		r.skin("default_digital");
		SystemConfig c = r.sup.sConfig;
		r.sup.hotel.odometer = 12.5f;
		r.sup.hotel.fuel_consumption = 2.0f;
		c.mOdometer = 1000;

		r.tap(r.sup.mTripOdoGauge.mArea);
		// The trip start becomes the stored 1000 plus the live 12.5.
		assertEquals(1012.5f, c.mTripOdometer, 0.001f);

		r.tap(r.sup.mFuelEconGauge.mArea);
		// Both trip values are set to the negatives of the live fuel used (2.0) and the live
		// distance (12.5).
		assertEquals(-2.0f, c.mTripFuel, 0.001f);
		assertEquals(-12.5f, c.mTripFuelOdo, 0.001f);

		c.mFuelLevel = 3.0f;
		r.tap(r.sup.mLowFuelIndicator.mArea);
		// The expected level is the capacity plus the 2.0 of live consumption.
		assertEquals(c.mFuelCapacity + 2.0f, c.mFuelLevel, 0.001f);

		// The fuel bar: a tap near its bottom sets a low level, a drag to its top a full one.
		FuelMeterObj bar = r.sup.mFuelGauge;
		r.tap(bar.mArea.left + 5, bar.mArea.bottom - 10);
		float low = c.mFuelLevel;
		assertTrue(low < c.mFuelCapacity * 0.2f + 2.0f);
		r.drag(bar.mArea.left + 5, bar.mArea.top + 2);
		assertTrue(c.mFuelLevel > low + c.mFuelCapacity * 0.5f);

		r.tap(r.sup.mGearGauge.mArea);
		// The gear gauge on default_digital switches to diag_analog.
		assertEquals("diag_analog", r.skin());

		// The analog fuel dial of the classic skin takes taps on its arc.
		r.skin("classic-blkmetal");
		AnalogFuelMeterObj dial = r.sup.mAnalogFuelGauge;
		float before = c.mFuelLevel;
		// This point lies 10 px inside the dial's offset radius and 5 px above its centre.
		r.tap(dial.mPoint.x + dial.mOffset - 10, dial.mPoint.y - 5);
		assertTrue(c.mFuelLevel != before);
	}

	/** Taps the lamp between the app's link attempts: while one is on, a tap leaves the demo be. */
	private static void tapLamp(final Rider r) throws Exception {
		// Waits up to 20 s until no serial thread exists or the one present reports it is not ok.
		Rider.await("the link attempt to end", 20000, () -> r.sup.mSerialThread == null || !r.sup.mSerialThread.mIsOk);
		r.tap(r.sup.mConnectionIndicator.mArea);
	}

	@Test
	public void theConnectionLampPlaysPausesResumesAndRestartsTheDemoRide() throws Exception {
		final Rider r = new Rider();
		r.skin("default_analog");
		tapLamp(r);
		final Playback demo = r.view.pthread;
		// Speed above 5 and a nonzero latitude show the demo is feeding both engine data and a
		// position.
		Rider.await("the demo ride to move", 20000, () -> r.sup.hotel.speed > 5 && r.sup.gpsFix.latitude != 0);
		tapLamp(r);
		assertTrue(demo.isPaused());
		float paused = r.sup.hotel.speed;
		Thread.sleep(1000);
		// While paused, one second passes with the speed exactly unchanged.
		assertEquals(paused, r.sup.hotel.speed, 0.0f);
		tapLamp(r);
		assertFalse(demo.isPaused());
		Rider.await("the ride to end", 120000, () -> demo.mDone && !demo.isAlive());
		final float ridden = r.sup.hotel.odometer;
		float kept = r.sup.sConfig.mOdometer;
		assertTrue(ridden > 0);
		// Zeroing rpms lets the later wait tell that a fresh ride has started.
		r.sup.hotel.rpms = 0;
		tapLamp(r);
		// The finished playback thread is replaced, not resumed.
		assertTrue(r.view.pthread != demo);
		Rider.await("the ride to start again", 20000, () -> r.sup.hotel.rpms > 0 && r.sup.hotel.odometer > ridden);
		assertTrue(r.sup.hotel.odometer < ridden + 1);                  // no 16-bit wrap from the last ride
		tapLamp(r);                                                     // pause, then leave
		Thread.sleep(300);
		r.view.surfaceDestroyed(r.view.getHolder());
		// A surface recreated straight after a paused demo is expected to have no playback thread.
		r.view.surfaceCreated(r.view.getHolder());                      // back at once: the stopped demo is gone
		assertNull(r.view.pthread);
		r.sup.SaveConfiguration(true);
		// After the demo rides, a save with true leaves the stored odometer as it was before them.
		assertEquals(kept, r.sup.sConfig.mOdometer, 0.001f);
	}

	@Test
	public void withoutALicenceDrawingStopsAfterTenMinutesUnlessTheDemoPlays() throws Exception {
		final Rider r = new Rider();
		assertTrue(r.sup.mDemoMode);
		BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach(r.view);
		surface.awaitFrames(2, 10000);
		assertFalse(blank(surface.lastFrame()));

		// The clock jumps ten minutes, and the frames drawn after that are expected to be blank.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		surface.awaitFrames(surface.frames() + 2, 10000);
		assertTrue(blank(surface.lastFrame()));

		tapLamp(r);
		surface.awaitFrames(surface.frames() + 2, 10000);
		assertFalse(blank(surface.lastFrame()));
	}

	/**
	 * Samples every fourth pixel both ways, 200 x 120 samples on an 800x480 frame; any nonzero
	 * pixel, even a transparent one with colour bits, means the frame is not blank.
	 */
	private static boolean blank(Bitmap frame) {
		for (int x = 0; x < frame.getWidth(); x += 4) {
			for (int y = 0; y < frame.getHeight(); y += 4) {
				if (frame.getPixel(x, y) != 0) return false;
			}
		}
		return true;
	}
}
