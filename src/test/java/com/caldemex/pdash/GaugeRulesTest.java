/*
 * Checks gauge rules by drawing gauges straight onto bitmaps under Robolectric and reading back
 * their state or what they drew. A canvas subclass records needle angles from the rotation
 * matrices passed to it, so dial positions can be checked in degrees. The tests cover shift-light
 * mask bits, distance to empty, the low-fuel lamp, fuel taps and saves, skin-file edits that
 * change a gauge's style, and LCD text under a comma locale.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugeRulesTest {
	/**
	 * A shared canvas for draws whose pixels no test inspects.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

	/** Keeps the angle, 0 to 360, that the last needle drawn on it was turned to. */
	private static class NeedleCanvas extends Canvas {
		float angle;

		NeedleCanvas() {
			super(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			// With rotation by t and uniform scale s, MSCALE_X is s cos t and MSKEW_Y is s sin t,
			// so atan2 gives t whatever the scale; each call overwrites the last angle.
			float[] m = new float[9];
			matrix.getValues(m);
			angle = degrees((float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
			super.drawBitmap(bitmap, matrix, paint);
		}
	}

	private static float degrees(float angle) {
		// Folds any angle into 0 to 360: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
		return (angle % 360 + 360) % 360;
	}

	/** Shows the named skin after one of its lines is changed, as a rider edits a skin file. */
	private static void editedSkin(Rider r, String name, String line, String edited) throws Exception {
		r.skin(name);
		Path skin = Paths.get(r.sup.mConfigFile.mSkinName);
		// The skin is shown first so its file path is known, then rewritten, then shown again so
		// the edit is read; an absent line leaves the file unchanged.
		Files.write(skin, new String(Files.readAllBytes(skin)).replace(line, edited).getBytes());
		r.skin(name);
	}

	@Test
	public void aDialNeedlePointsAtTheLabelOfItsValueOnAScaleThatStartsAboveZero() throws Exception {
		Rider r = new Rider();
		r.skin("classic-blkmetal");
		AnalogCoolantTempObj dial = (AnalogCoolantTempObj) r.sup.mGauges[Supervisor.AnalogCoolantTempObject]; // 110 to 270 F, labels every 40
		NeedleCanvas c = new NeedleCanvas();
		dial.Draw(c, 110);                                              // 230 F: the fourth of five labels
		// 110 C is 230 F, and (230 - 110) / (270 - 110) = 3/4 of the sweep past the dial's start
		// offset, with 0.5 degree tolerance.
		assertEquals(degrees(dial.mAOff + dial.mRange * 3 / 4), c.angle, 0.5f);
	}

	@Test
	public void aTapOnTheAnalogFuelDialShowsTheLevelTappedWhileFuelIsUsed() throws Exception {
		Rider r = new Rider();
		r.skin("classic-blkmetal");
		r.sup.hotel.fuel_consumption = 1.19f;
		AnalogFuelMeterObj dial = r.sup.mAnalogFuelGauge;
		float at = dial.mAOff + dial.mRange / 4;
		double a = Math.toRadians(at);
		int radius = dial.mOffset - 10;
		// The tap lands a quarter of the way round the arc, 10 px inside the dial's offset radius.
		r.tap(dial.mPoint.x + (int) Math.round(radius * Math.cos(a)), dial.mPoint.y + (int) Math.round(radius * Math.sin(a)));
		NeedleCanvas c = new NeedleCanvas();
		dial.Draw(c, r.sup.hotel.fuel_consumption);
		// Drawn with the live 1.19 still used, the needle must sit within 2 degrees of the tapped
		// angle.
		assertEquals(degrees(at), c.angle, 2f);
	}

	@Test
	public void shiftLightMaskBitsPickTheLampsAndTheGaugesThatChangeColour() throws Exception {
		Rider r = new Rider();
		r.skin("default_digital");
		ShiftLightsObj lights = r.sup.mShiftLightsObj;
		IndicatorObj up = lights.mIndicators[ShiftLightsObj.SHIFTLIGHT];
		IndicatorObj down = lights.mIndicators[ShiftLightsObj.DOWNSHIFTLIGHT];
		DisplayConfig d = r.sup.dConfig;
		Hotel h = r.sup.hotel;
		int upColour = d.mUpShiftColor[0], downColour = d.mDnShiftColor[0];

		d.mshiftLightMask = DisplayConfig.INDICATOR_SHIFTLIGHT;
		h.gear = 2;
		h.rpms = 5500;
		lights.Draw(canvas);
		// Only the lamp bit is set: at 5500 rpm in second gear the upshift lamp lights and the
		// downshift lamp stays off.
		assertTrue(up.mState);
		assertFalse(down.mState);
		h.rpms = 2000;
		lights.Draw(canvas);
		assertFalse(up.mState);
		assertTrue(down.mState);
		h.gear = 1;                                                     // no downshift from first
		lights.Draw(canvas);
		assertFalse(down.mState);
		h.gear = r.sup.gConfig.mNGears;                                 // no upshift from top gear
		h.rpms = 6000;
		lights.Draw(canvas);
		assertFalse(up.mState);
		// With only the lamp bit set, the RPM gauge keeps its default colour.
		assertEquals(r.sup.mRPMGauge.mDefaultColor, r.sup.mRPMGauge.mColor);

		d.mshiftLightMask = DisplayConfig.ALTERNATE_SHIFTLIGHTS;
		h.gear = 2;
		lights.Draw(canvas);
		// With ALTERNATE_SHIFTLIGHTS, 6000 rpm in second gear turns the gear, speed and RPM gauges
		// to the upshift colour.
		assertEquals(upColour, r.sup.mGearGauge.mColor);
		assertEquals(upColour, r.sup.mSpeedGauge.mColor);
		assertEquals(upColour, r.sup.mRPMGauge.mColor);
		h.rpms = 2000;
		lights.Draw(canvas);
		assertEquals(downColour, r.sup.mRPMGauge.mColor);
		h.rpms = 3500;
		lights.Draw(canvas);
		// 3500 rpm lies between the shift points, so the gauges return to their defaults.
		assertEquals(r.sup.mRPMGauge.mDefaultColor, r.sup.mRPMGauge.mColor);
		assertEquals(r.sup.mGearGauge.mDefaultColor, r.sup.mGearGauge.mColor);

		// With the lamps on as well, the gauges wait for the race upshift point.
		d.mshiftLightMask = DisplayConfig.INDICATOR_SHIFTLIGHT | DisplayConfig.RPMS_SHIFTLIGHT;
		h.rpms = 6000;
		lights.Draw(canvas);
		assertTrue(up.mState);
		assertEquals(r.sup.mRPMGauge.mDefaultColor, r.sup.mRPMGauge.mColor);
		assertEquals(r.sup.mGearGauge.mDefaultColor, r.sup.mGearGauge.mColor);
		h.rpms = 8000;
		lights.Draw(canvas);
		// At 8000 rpm the RPM gauge takes the upshift colour while the speed gauge keeps its
		// default.
		assertEquals(upColour, r.sup.mRPMGauge.mColor);
		assertEquals(r.sup.mSpeedGauge.mDefaultColor, r.sup.mSpeedGauge.mColor);
	}

	@Test
	public void fuelLevelDistanceToEmptyAndTheLowFuelLamp() throws Exception {
		Rider r = new Rider();
		r.skin("default_digital");
		SystemConfig c = r.sup.sConfig;
		Hotel h = r.sup.hotel;
		c.mFuelLevel = 10;
		h.fuel_consumption = 2;
		h.fuel_consumption_average = 20;                                // km per litre
		r.sup.dConfig.mUnits = DisplayConfig.METRIC;
		r.sup.mFuelDTEGauge.Draw(canvas, h.fuel_consumption);
		// (10 - 2) l left x 20 km/l = 160 km.
		assertEquals(160, h.dte);
		r.sup.dConfig.mUnits = DisplayConfig.US;
		r.sup.mFuelDTEGauge.Draw(canvas, h.fuel_consumption);
		// 160 km / 1.609 = 99.4, truncated to 99 miles.
		assertEquals(99, h.dte);

		c.mFuelLevel = 5.5f;                                            // 3.5 l left: under a gallon
		r.sup.mLowFuelIndicator.Update(canvas);
		assertTrue(r.sup.mLowFuelIndicator.mState);
		c.mFuelLevel = 6f;
		r.sup.mLowFuelIndicator.Update(canvas);
		// 6 - 2 = 4 l left is just over a US gallon, so the lamp goes out.
		assertFalse(r.sup.mLowFuelIndicator.mState);

		// A tap 30 px above the bar's base snaps to 28 px of its 196.
		FuelMeterObj bar = r.sup.mFuelGauge;
		r.view.getThread().AdjustFuelLevel(2, bar.mPoint.x, bar.mPoint.y + bar.mArea.height() - 30);
		// The + 2 matches the live fuel used, on top of the level the snapped bar height gives.
		assertEquals(c.mFuelCapacity * 28 / 196 + 2, c.mFuelLevel, 0.001f);

		c.mFuelLevel = 25;
		r.sup.SaveConfiguration(false);
		// A save with false clamps a level above capacity down to capacity.
		assertEquals(c.mFuelCapacity, c.mFuelLevel, 0f);
		c.mFuelLevel = 1;
		c.mOdometer = 100;
		c.mTripFuel = 1;
		r.sup.SaveConfiguration(true);                                  // the ride's fuel and distance fold in
		assertEquals(0, c.mFuelLevel, 0f);
		assertEquals(100 + h.odometer, c.mOdometer, 0f);
		// With true, the live 2 used takes the level 1 below zero, so it clamps to 0; the trip
		// fuel becomes 1 + 2 = 3 and the live distance joins the odometer.
		assertEquals(3, c.mTripFuel, 0f);
	}

	@Test
	public void theAfrPointerOfALinearWegoGaugeMeetsItsNeedleAtTheSameValue() throws Exception {
		Rider r = new Rider();
		// Changing style 0 to 3 in the skin file makes the front WEGO dial linear.
		editedSkin(r, "diag_analog", "FrontAnalogWEGOObj/dial]\nstyle=0", "FrontAnalogWEGOObj/dial]\nstyle=3");
		AnalogWEGOObj wego = (AnalogWEGOObj) r.sup.mGauges[Supervisor.AnalogWEGOFrontObject];
		assertEquals(AnalogGaugeObj.Linear, wego.mGaugeStyle);
		r.sup.diagData.afr = 11;                                        // the foot of the 11 to 16 scale
		wego.Draw(canvas, 11f);
		// At 11, the foot of the scale, the AFR pointer and the needle must sit at the same
		// height.
		assertEquals(wego.mNeedlePos.y, wego.mAUXNeedlePos.y);
	}

	@Test
	public void anLcdFieldDrawsTheDecimalPointOfACommaLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Germany formats decimals with a comma, and the finally block restores the default so
		// later tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			Rider r = new Rider();
			// Adding useLCD=true to the battery section makes the battery field draw as LCD
			// segments.
			editedSkin(r, "default_digital", "[/DisplaySettings/BatteryVoltageObj]\n", "[/DisplaySettings/BatteryVoltageObj]\nuseLCD=true\n");
			final int[] dots = { 0 };
			Canvas counting = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawRect(float left, float top, float right, float bottom, Paint paint) {
					dots[0]++;                                          // only the '.' and ':' marks are rects
					super.drawRect(left, top, right, bottom, paint);
				}
			};
			r.sup.mBatteryGauge.Draw(counting, 12.5f);
			assertEquals("12,5", r.sup.mBatteryGauge.mText);
			// The text holds a comma, yet exactly one rect is drawn: the comma appears as the LCD
			// decimal point.
			assertEquals(1, dots[0]);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
