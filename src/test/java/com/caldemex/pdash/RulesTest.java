/*
 * Unit tests for the bike's data rules without a running activity: frame decoding into the hotel
 * and diagnostic data, gear computing, gear ratios, unit conversions, gauge number formats and LCD
 * segments, the running average, and throttled lamp announcements. Decoding always goes through
 * decode(), which turns frame bytes into the hex text the scan tool prints and hands it to
 * HDDecoder. The hotel, diag data and gear config that bike() builds are shared with the decoder,
 * so each assertion reads what the last decoded frame wrote. The lamp timing test moves the
 * Robolectric system clock forward rather than sleeping.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private SharedPreferences prefs;
	private Hotel hotel;
	private DiagData diag;
	private GearConfig gears;
	private HDDecoder decoder;

	/**
	 * Runs before each test, so seeded odometer and fuel counters and gear state never carry over
	 * from one test to another.
	 */
	@Before
	public void bike() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pdash", 0);
		hotel = new Hotel();
		diag = new DiagData();
		gears = new GearConfig(prefs);
		decoder = new HDDecoder(hotel, diag, gears);
	}

	/** A bus frame as the scan tool prints it, with its CRC-8 appended. */
	private int decode(int... frame) {
		byte[] text = ScanTool.hex(frame).getBytes();
		// The return value is what the tests compare, for example 7 for a six-byte frame with its
		// CRC byte, and 0 for a frame that is dropped.
		return decoder.Decode(text, text.length, new int[13], false);
	}

	@Test
	public void decoderChecksTheCrcAndReadsSpeedRpmCoolantAndVinFrames() {
		// Speed is sent as 100 times 128, which is 12800, as the bytes 0x32 and 0x00; the decoder
		// divides by 128 to get 100.
		assertEquals(7, decode(0x48, 0x29, 0x10, 0x02, 100 * 128 >> 8, 100 * 128 & 0xFF));
		assertEquals(100.0f, hotel.speed, 0.001f);
		byte[] text = ScanTool.hex(new int[] { 0x48, 0x29, 0x10, 0x02, 0x10, 0x00 }).getBytes();
		// Flipping the low bit of one character breaks the CRC, so the frame is rejected and the
		// speed stays at 100.
		text[9] ^= 1;                                                   // one bit off: dropped
		assertEquals(0, decoder.Decode(text, text.length, new int[13], false));
		assertEquals(100.0f, hotel.speed, 0.001f);

		// 3000 rpm is sent as 3000 times 4, which is 12000, and decoded back by dividing by 4.
		decode(0x28, 0x1B, 0x10, 0x02, 3000 * 4 >> 8, 3000 * 4 & 0xFF);
		assertEquals(3000, hotel.rpms);

		// Coolant carries an offset of 40: 135 decodes to 95, while 30 would be -10 and is
		// rejected.
		decode(0xA8, 0x49, 0x10, 0x10, 95 + 40);
		assertEquals(95, hotel.coolant_temp);
		assertEquals(0, decode(0xA8, 0x49, 0x10, 0x10, 30));           // below -0 C after the offset
		assertEquals(0, decode(0xA8, 0x49, 0x10, 0x11, 100));          // not a coolant reading
		assertEquals(95, hotel.coolant_temp);
		assertEquals(95, hotel.max_coolant_temp);

		String vin = "1HD1FBD135Y612345 ";
		for (int seg = 0x0F; seg <= 0x12; seg++) {
			int[] f = { 0x6C, 0xF0, 0x10, 0x7C, seg, 0, 0, 0, 0, 0, 0 };
			// Segments 0x0F to 0x11 carry six VIN characters each, which is 18 characters
			// including the trailing space; segment 0x12 carries only 'X'.
			for (int i = 0; i < 6; i++) f[5 + i] = seg < 0x12 ? vin.charAt(6 * (seg - 15) + i) : 'X';
			decode(f);
		}
		assertEquals("1HD1FBD135Y612345", new String(decoder.mVIN, 0, 17));
		// Only the first 17 characters are kept; the byte after them is 0, not the space or an
		// 'X'.
		assertEquals(0, decoder.mVIN[17]);
	}

	@Test
	public void decoderGearCodesOnlyShowRealGears() {
		int[] bits = { 2, 4, 8, 16, 32, 64 };
		for (int g = 0; g < 6; g++) {
			// Gear g+1 is the single bit 1 shifted left by g+1, so 2 is first and 64 is sixth.
			decode(0xA8, 0x3B, 0x10, 0x03, bits[g]);
			assertEquals(g + 1, hotel.gear);
		}
		decode(0xA8, 0x3B, 0x10, 0x03, 1);                              // clutch in: code 8, kept off the gauge
		assertEquals(6, hotel.gear);
		assertFalse(decoder.Engaged);
		decode(0xA8, 0x3B, 0x10, 0x03, 0);                              // idle: code 7, engaged again
		assertEquals(6, hotel.gear);
		assertTrue(decoder.Engaged);
		// A code with two bits set, 3, is no gear and the frame is rejected.
		assertEquals(0, decode(0xA8, 0x3B, 0x10, 0x03, 3));             // no such gear
		// A frame with sub-code 0xA0 and no data byte sets neutral, gear 0.
		decode(0xA8, 0x3B, 0x10, 0xA0);                                 // neutral
		assertEquals(0, hotel.gear);
	}

	@Test
	public void odometerAndFuelCountersSeedAndWrap() {
		decode(0xA8, 0x69, 0x10, 0x06, 0xFF, 0xFA);                     // 65530: first frame counts 100
		assertEquals(100 * 0.0003974f, hotel.odometer, 1e-5f);
		// The counter wraps at 16 bits: from 65530 to 10 is 65536 - 65530 + 10, which is 16
		// counts.
		decode(0xA8, 0x69, 0x10, 0x06, 0x00, 0x0A);                     // 10: wrapped, 16 more
		assertEquals(116 * 0.0003974f, hotel.odometer, 1e-5f);
		assertEquals(0, decode(0xA8, 0x69, 0x10, 0x86, 0x00, 0x20));    // overflow flag: rejected
		assertEquals(116 * 0.0003974f, hotel.odometer, 1e-5f);

		// Fuel counts carry a scale of 5.475E-5 each; 0xFFF0 to 0x0004 wraps as 65536 - 65520 + 4,
		// which is 20 counts.
		decode(0xA8, 0x83, 0x10, 0x0A, 0xFF, 0xF0);                     // first frame counts 20
		assertEquals(20 * 5.475E-5f, hotel.fuel_consumption, 1e-7f);
		decode(0xA8, 0x83, 0x10, 0x0A, 0x00, 0x04);                     // wrapped, 20 more
		assertEquals(40 * 5.475E-5f, hotel.fuel_consumption, 1e-7f);
		// Sub-code 0x0B is not a fuel frame and is rejected; the average is still distance over
		// fuel from the accepted frames.
		assertEquals(0, decode(0xA8, 0x83, 0x10, 0x0B, 0x00, 0x08));
		assertEquals(hotel.odometer / hotel.fuel_consumption, hotel.fuel_consumption_average, 0.01f);
	}

	@Test
	public void computedGearComesFromTheRatioOfRpmToSpeed() {
		gears.mComputeGear = true;
		decode(0xA8, 0x3B, 0x10, 0x03, 4);                              // the gear frame now only asks for computing
		assertEquals(0, hotel.gear);
		// At a ratio between 2nd and 1st the decoder picks 2nd; above 121 it is neutral.
		float second = gears.mOGR[1] / gears.mGearScalar;               // rpm per km/h in 2nd
		decode(0x6C, 0xF1, 0x10, 0x6A, 0x1B, 0, 0, 0, 0, 0, 50);        // 50 km/h
		// The rpm is 5% above the ratio for second gear at 50 km/h, which puts it between second
		// and first.
		int rpm = (int) (second * 50 * 1.05f);
		decode(0x6C, 0xF1, 0x10, 0x6A, 0x11, rpm >> 8, rpm & 0xFF, 0, 0, 0, 0);
		assertEquals(2, hotel.gear);
		// At 1 km/h the same rpm gives a ratio far above any gear.
		decode(0x6C, 0xF1, 0x10, 0x6A, 0x1B, 0, 0, 0, 0, 0, 1);         // 1 km/h at that rpm: neutral
		assertEquals(0, hotel.gear);
		decode(0x6C, 0xF1, 0x10, 0x6A, 0x1B, 0, 0, 0, 0, 0, 0);         // standing: the gear is kept
		assertEquals(0, hotel.gear);
	}

	@Test
	public void gearRatiosFollowTheSprocketAndTyre() {
		// The tyre size is width/aspect/rim: 18 + 240 * 0.40 / 12.7, about 25.56, is divided by
		// 210; without a rim the result equals the rim of 18.
		assertEquals((18 + 240 * 0.40f / 12.7f) / 210, gears.ComputeGearScalar("240/40/18"), 1e-6f);
		assertEquals((17 + 180 * 0.55f / 12.7f) / 210, gears.ComputeGearScalar("180/55/17"), 1e-6f);
		assertEquals(gears.ComputeGearScalar("240/40/18"), gears.ComputeGearScalar("240/40"), 1e-6f);
		gears.Reconfigure(32, "180/55/17");
		// With 32 passed to Reconfigure, 1.828125 * 72 / 32 is about 4.113, which gives about
		// 10.283 in first gear (times 2.5) and 4.113 in sixth (times 1.0).
		assertEquals(2.5f * 1.828125f * 72 / 32, gears.mOGR[0], 1e-5f);
		assertEquals(1.0f * 1.828125f * 72 / 32, gears.mOGR[5], 1e-5f);
		assertEquals(gears.ComputeGearScalar("180/55/17"), gears.mGearScalar, 1e-6f);
		for (int g = 1; g < 6; g++) assertTrue(gears.mOGR[g] < gears.mOGR[g - 1]);
	}

	@Test
	public void unitConversionsRoundTrip() {
		DisplayConfig d = new DisplayConfig(prefs, null);
		assertEquals(212f, d.CToF(100), 1e-4f);
		assertEquals(100f, d.FToC(212), 1e-4f);
		// The value comes first and the target unit before the source unit, so 10 metric degrees
		// of difference become 18 US degrees.
		assertEquals(18f, d.ConvertDegree(10, DisplayConfig.US, DisplayConfig.METRIC), 1e-4f);
		assertEquals(10f, d.ConvertDegree(18, DisplayConfig.METRIC, DisplayConfig.US), 1e-4f);
		int[] units = { DisplayConfig.METRIC, DisplayConfig.US, DisplayConfig.IMPERIAL };
		for (int from : units) {
			for (int to : units) {
				assertEquals(20f, d.ConvertLiquid(d.ConvertLiquid(20, to, from), from, to), 0.001f);
				assertEquals(100f, d.ConvertDistance(d.ConvertDistance(100, to, from), from, to), 0.001f);
				assertEquals(15f, d.ConvertConsumption(d.ConvertConsumption(15, to, from), from, to), 0.01f);
				assertEquals(30f, d.ConvertTemperature(d.ConvertTemperature(30, to, from), from, to), 0.001f);
			}
		}
		assertEquals(100f, d.ConvertDistance(100, DisplayConfig.IMPERIAL, DisplayConfig.US), 0f);
		// 30 in IMPERIAL units becomes about 24.98 in US units, a factor of about 0.8327.
		assertEquals(24.98f, d.ConvertConsumption(30, DisplayConfig.US, DisplayConfig.IMPERIAL), 0.01f);
		assertEquals(5.0f, d.ConvertLiquid(18.9f, DisplayConfig.US, DisplayConfig.METRIC), 0.01f);
		assertEquals(8.0f, d.KPLToLPHK(12.5f), 1e-4f);
		// Zero stays zero rather than dividing 100 by zero; 12.5 gives 100 / 12.5, which is 8.
		assertEquals(0f, d.KPLToLPHK(0), 0f);
		d.mUnits = DisplayConfig.METRIC;
		assertEquals(8.0f, d.ConvertConsumption(12.5f), 1e-4f);        // l/100km on the dashboard
		d.mUnits = DisplayConfig.IMPERIAL;
		assertEquals(30f, d.ConvertTemperature(30f), 0f);               // UK keeps Celsius
		// IMPERIAL converts a pressure of 3 to about 10.16, a factor of about 3.386.
		assertEquals(10.16f, d.ConvertPressure(3f), 0.01f);             // and shows kPa
	}

	@Test
	public void printfFormatsBecomeNumberPatternsAndLcdDigits() {
		GaugeObj g = new GaugeObj(null);
		// The mMaxText that a format yields shows the widest text it can print, so digits become
		// '0' and string widths become 'W'.
		g.ConvertFormat("%4.1");
		assertEquals("00.0", g.mMaxText);
		assertEquals("12.3", g.mNumberFormat.format(12.34));
		assertEquals("0.5", g.mNumberFormat.format(0.5));
		g.ConvertFormat("%04");
		assertEquals("0000", g.mMaxText);
		assertEquals("0042", g.mNumberFormat.format(42));
		g.ConvertFormat("%3");
		assertEquals("000", g.mMaxText);
		assertEquals("7", g.mNumberFormat.format(7));
		g.ConvertFormat("%5s");
		assertEquals("WWWWW", g.mMaxText);
		g.ConvertFormat("%2s");
		assertEquals("WWW", g.mMaxText);
		// A null format leaves the earlier result as it was.
		g.ConvertFormat(null);
		assertEquals("WWW", g.mMaxText);

		// Each bit is one LCD segment: '8' lights all seven, '1' lights bits 2 and 4, '-' lights
		// bit 6, and a space lights none.
		assertEquals(0x7F, g.Decode('8'));
		assertEquals((1 << 2) | (1 << 4), g.Decode('1'));
		assertEquals(1 << 6, g.Decode('-'));
		assertEquals(0, g.Decode(' '));
		g.mMaxText = "88.8";
		g.mRect.set(0, -40, 120, 0);
		g.InitLCDHandler();
		assertEquals(3, g.mNumberDigits);
		assertTrue(g.mHasPunct);
		// "12.5" takes three digit widths and the point adds none, matching mHasPunct with 3
		// digits.
		assertEquals(3 * (g.mSegmentLen + g.mSegmentWidth + g.mSpace), g.GetLCDExtent("12.5"));
		assertEquals(0, g.DigitX(2));
	}

	@Test
	public void runningAverageCoversTheLastSizeLessOneValues() {
		// A size of 4 averages the last 3 values: 2, then 3 for 2 and 4, then 4 for 2, 4 and 6,
		// then 6 for 4, 6 and 8.
		FRunningAve ave = new FRunningAve(4);
		assertEquals(2f, ave.Add(2), 0f);
		assertEquals(3f, ave.Add(4), 0f);
		assertEquals(4f, ave.Add(6), 0f);
		assertEquals(6f, ave.Add(8), 0f);                              // 4, 6, 8
		assertEquals(8f, ave.Add(10), 0f);                             // 6, 8, 10
	}

	@Test
	public void lampAnnouncementsAreThrottledByValueAndByTime() {
		IndicatorObj lamp = new IndicatorObj(null);
		// With a step of -5, warnings start at 50 and repeat only each time the value falls 5
		// below the last warning.
		lamp.initAnnounce(50, -5);
		assertFalse(lamp.announce(40));                                 // off: never
		lamp.mState = true;
		lamp.reset();
		assertFalse(lamp.announce(60));
		lamp.reset();
		assertTrue(lamp.announce(50));
		assertFalse(lamp.announce(47));
		assertTrue(lamp.announce(45));                                  // 5 below the last warning
		lamp.initAnnounce(117, 1);                                      // rising, like the coolant lamp
		assertTrue(lamp.announce(118));
		assertFalse(lamp.announce(118));
		assertTrue(lamp.announce(119));

		IndicatorObj timed = new IndicatorObj(null);                    // two minutes apart
		timed.mState = true;
		// Moving the clock ahead first puts the lamp's last-announce time far enough back for the
		// first call to speak.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		assertTrue(timed.announce());
		assertFalse(timed.announce());
		// 119 seconds is just short of the two minutes, and the next 2 seconds pass it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
		assertFalse(timed.announce());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertTrue(timed.announce());
		timed.mState = false;
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		assertFalse(timed.announce());
	}
}
