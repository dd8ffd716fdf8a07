/*
 * Robolectric tests that feed the dashboard simulated inputs and check what the supervisor records
 * and what the drawn frames show. The inputs are GPS fixes, light, accelerometer and magnetometer
 * readings, and battery broadcasts. Each test builds its own Rider. Host.idle runs the work posted
 * to the main thread before the assertions read state. Colour checks wait for fresh frames on a
 * BitmapSurface, then sample the background pixel at (5, 200).
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorsTest {
	@Test
	public void gpsFixesAreIgnoredInDemoMode() throws Exception {
		// The rider starts in demo mode, which the next line asserts before any fix arrives.
		Rider r = new Rider();
		assertTrue(r.sup.mDemoMode);
		LocationManager lm = (LocationManager) r.main.getSystemService(Context.LOCATION_SERVICE);
		// The two fixes lie 0.01 degrees of latitude apart, about 1.1 km, so an accepted pair
		// would move the odometer and the speed as well as the position.
		for (double lat : new double[] { 43.07, 43.08 }) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(-89.40);
			fix.setAltitude(260);
			fix.setSpeed(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
		Host.idle();
		// All three values stay zero, so neither fix reached the position, the distance or the
		// speed.
		assertEquals(0.0, r.sup.gpsFix.latitude, 0.0);
		assertEquals(0.0f, r.sup.hotel.gps_odometer, 0.0f);
		assertEquals(0.0f, r.sup.hotel.speed, 0.0f);
	}

	@Test
	public void lightSwitchesLowLightWithHysteresisAndTheCompassGivesTheHeading() throws Exception {
		// The sensors are added to the shadow manager before the Rider is built.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(light);
		sensors.addSensor(accel);
		sensors.addSensor(mag);
		Rider r = new Rider();
		r.skin("future-blue");
		BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach(r.view);

		// Hysteresis: 150 is bright, 90 is low, 150 after low stays low, and only 220 turns low
		// light off, so the two switch points lie on either side of 150.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 150 }).build());
		assertFalse(r.sup.mLowLight);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 90 }).build());
		assertTrue(r.sup.mLowLight);
		// Three more frames make the drawing thread paint with the new state. Background colour
		// index 1 belongs to low light and index 0 to normal light.
		surface.awaitFrames(surface.frames() + 3, 10000);
		assertEquals(r.sup.dConfig.mBackgroundColor[1], surface.lastFrame().getPixel(5, 200));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 150 }).build());
		assertTrue(r.sup.mLowLight);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 220 }).build());
		assertFalse(r.sup.mLowLight);
		surface.awaitFrames(surface.frames() + 3, 10000);
		assertEquals(r.sup.dConfig.mBackgroundColor[0], surface.lastFrame().getPixel(5, 200));

		// Held upright, turning the bike a quarter turn turns the heading by 90 degrees.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0, 9.81f, 0 }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { 0, -20, -30 }).build());
		// Gravity lies along y and the field's horizontal part points along minus z, which gives
		// the reference heading. The next field turns that horizontal part onto plus x.
		double north = r.sup.gpsFix.heading;
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { 30, -20, 0 }).build());
		// Normalises the difference into 0 to 360. For example, 350 then 80 gives -270, which
		// becomes 90; 10 then 280 gives 270.
		double turned = ((r.sup.gpsFix.heading - north) % 360 + 360) % 360;
		// Either 90 or 270 passes, because the test checks only the size of the turn and not its
		// direction.
		assertTrue("turned by " + turned, Math.abs(turned - 90) < 1 || Math.abs(turned - 270) < 1);
	}

	@Test
	public void theBatteryBroadcastGivesChargeAndTemperature() throws Exception {
		Rider r = new Rider();
		// Charge is level over scale as a percentage, 45 / 50 = 90. Temperature comes in tenths of
		// a degree, so 315 becomes 31.5.
		r.main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50).putExtra("temperature", 315));
		Host.idle();
		assertEquals(90, r.sup.hotel.charge);
		assertEquals(31.5f, r.sup.hotel.ambient_temp, 0.001f);
		r.skin("diag_digital");                                         // the phone's warmth is not the intake air's
		r.sup.diagData.intakeTemp = 20;
		// Drawing onto a throwaway bitmap makes the gauges compute their text without the surface
		// thread.
		r.sup.DrawGauges(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		assertEquals("68", r.sup.mIATGauge.mText);                      // 20 C in F
		// A zero scale leaves the earlier charge of 90 unchanged.
		r.main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 0));
		Host.idle();
		assertEquals(90, r.sup.hotel.charge);
	}
}
