/*
 * Tests of spoken warnings and of the sound-level radar alert. Checkbox clicks in the preferences
 * dialog switch the features on. Text-to-speech output is counted through the shadow's spoken
 * list, and the system clock is moved forward to step through each warning's repeat throttle. The
 * radar test feeds a loud microphone source and watches the background pixel change colour.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechTest {
	/**
	 * The amplitude is close to the largest short, 32767.
	 */
	private static final short LOUD = 30000;

	@After
	public void quiet() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Each click flips a checkbox, so naming the same box in a second call turns it off again.
	 */
	private static void preferences(Rider r, int... boxes) {
		r.menu(R.id.preferences);
		Dialog prefs = ShadowDialog.getLatestDialog();
		for (int box : boxes) prefs.findViewById(box).performClick();
		prefs.findViewById(R.id.dismiss).performClick();
		Host.idle();
	}

	@Test
	public void warningLampsAndShiftLightsSpeakEachAsOftenAsItsThrottleAllows() throws Exception {
		final Rider r = new Rider();
		r.skin("default_digital");
		preferences(r, R.id.audiblewarn_cb, R.id.audiblerem_cb);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		final List<String>[] said = new List[1];
		BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach(r.view);

		r.sup.sConfig.mFuelLevel = 3.0f;              // under a gallon left: the lamp lights and speaks
		r.sup.hotel.coolant_temp = 120;               // over the maximum
		r.sup.hotel.tell_tale[14] = true;             // low voltage
		// Five simulated minutes pass, then each of the three warnings must be spoken exactly
		// once.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		Rider.await("the warnings", 10000, () -> spoken(tts, "until empty") == 1 && spoken(tts, "Engine temperature") == 1
				&& spoken(tts, "Battery voltage") == 1);
		// Thirty seconds and five frames later the counts must still be one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));           // within every throttle
		surface.awaitFrames(surface.frames() + 5, 10000);
		assertEquals(1, spoken(tts, "until empty"));
		assertEquals(1, spoken(tts, "Engine temperature"));
		assertEquals(1, spoken(tts, "Battery voltage"));
		r.sup.hotel.coolant_temp = 121;               // one degree hotter speaks again
		// Three minutes on, the engine temperature and battery voltage warnings each speak a
		// second time; the fuel count is not checked here.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
		Rider.await("the repeats", 10000, () -> spoken(tts, "Engine temperature") == 2 && spoken(tts, "Battery voltage") == 2);

		// Second gear at 6000 RPM prompts the upshift reminder; five further frames must not
		// repeat it.
		r.sup.hotel.gear = 2;
		r.sup.hotel.rpms = 6000;
		Rider.await("the shift reminder", 10000, () -> spoken(tts, "Upshift recommended") == 1);
		surface.awaitFrames(surface.frames() + 5, 10000);
		assertEquals(1, spoken(tts, "Upshift recommended"));
	}

	@Test
	public void aLoudSoundLightsTheRadarAlertAndFlashesTheBackground() throws Exception {
		final Rider r = new Rider();
		r.skin("vrod_plus");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Each read fills the buffer with alternating plus and minus LOUD, a full-scale
				// square wave.
				for (int i = 0; i < size; i++) data[offset + i] = i % 2 == 0 ? LOUD : -LOUD;
				return size;
			}
		});
		preferences(r, R.id.radaralert_cb);
		final BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach(r.view);
		// The background at (5, 200) first takes the gauge's first colour and then returns to the
		// normal background, which is the flash.
		final int alert = r.sup.mRadarAlertGauge.mColors[0];
		Rider.await("the alert colour", 10000, () -> surface.lastFrame().getPixel(5, 200) == alert);
		Rider.await("the flash back", 10000, () -> surface.lastFrame().getPixel(5, 200) == r.sup.mBackgroundColor);
		assertTrue(r.sup.mEngine.mSPLValue >= 80);

		preferences(r, R.id.radaralert_cb);                            // switched off while still loud
		// Switching the alert off zeroes the sound level at once, even though the source stays
		// loud.
		assertEquals(0, r.sup.mEngine.mSPLValue, 0);
		Rider.await("the alert to stop", 10000, () -> !r.sup.mRadarAlertGauge.mAlert);
		// Eight frames after the alert stops, the background must still be the normal colour.
		surface.awaitFrames(surface.frames() + 8, 10000);
		assertEquals(r.sup.mBackgroundColor, surface.lastFrame().getPixel(5, 200));
	}

	/**
	 * Counts utterances that contain the phrase, so each repeat adds one.
	 */
	private static int spoken(ShadowTextToSpeech tts, String part) {
		int n = 0;
		for (String s : tts.getSpokenTextList()) if (s.contains(part)) n++;
		return n;
	}
}
