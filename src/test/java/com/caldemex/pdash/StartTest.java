/*
 * Start-up tests. One runs the full start through Host and checks that the bundled skins were
 * copied out, the active skin was chosen and a frame was drawn. Another presses Cancel on the
 * disclaimer. A third checks that the service reminder's Dismiss and Reset buttons behave
 * differently.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherOpensTheDashboardWithTheDefaultSkinsDrawn() throws Exception {
		PDashMain main = Host.start().get();
		Supervisor sup = Host.supervisor(main);

		// The skins are written under Downloads in a folder named after the package, split into
		// skins-land and skins-port.
		File skins = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.caldemex.pdash");
		for (String skin : new String[] { "skins-land/default_analog/default_analog.skin", "skins-port/default_analog/default_analog.skin",
				"skins-land/default_digital/default_digital.skin", "skins-port/default_digital/default_digital.skin",
				"skins-land/diag_analog/diag_analog.skin", "skins-land/diag_digital/diag_digital.skin",
				"skins-land/vrod_plus/vrod_plus.skin", "skins-land/future-blue/future-blue.skin",
				"skins-land/classic-blkmetal/classic-blkmetal.skin" }) {
			assertTrue(skin, new File(skins, skin).isFile());
		}
		// Seven equals the skins-land files above; the two skins-port files are not among those
		// counted on this landscape screen.
		assertEquals(7, sup.mSkins.size());

		BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach((GaugesView) main.findViewById(R.id.pdash));
		// The drawing thread must post at least two frames within 10 seconds.
		assertTrue(surface.awaitFrames(2, 10000) >= 2);
		String active = sup.mSkins.get(sup.mSkinIndex);
		// Each skin entry is a path that begins with the skin's folder name.
		assertTrue(active, active.startsWith(sup.sConfig.mActiveSkin + "/"));
		assertTrue(sup.mGauges[Supervisor.AnalogSpeedObject].mShow);

		// The speed dial's needle and ticks are drawn in the skin's white over the black background.
		Bitmap frame = surface.lastFrame();
		int lit = 0;
		// Scans row 240 from x = 50 to 399 and counts pixels that differ from the corner pixel at
		// (5, 470), which serves as the background.
		for (int x = 50; x < 400; x++) {
			if (frame.getPixel(x, 240) != frame.getPixel(5, 470)) lit++;
		}
		assertTrue("pixels drawn: " + lit, lit > 0);
	}

	@Test
	public void cancelOnTheDisclaimerClosesTheApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Builds PDashMain directly without the launcher; storage is mounted first.
		PDashMain main = Robolectric.buildActivity(PDashMain.class).setup().get();
		AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		disclaimer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theServiceReminderResetsOnResetAndOnlyClosesOnDismiss() throws Exception {
		Rider r = new Rider();
		SystemConfig c = r.sup.sConfig;
		// The odometer reads 9000 with service due at 9500.
		c.mOdometer = 9000;
		c.mServiceDistance = 9500;
		r.main.ShowServiceReminder();
		AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Dismiss", reminder.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Dismiss closes the reminder and leaves the due distance unchanged.
		reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(reminder.isShowing());
		assertEquals(9500f, c.mServiceDistance, 0f);

		r.main.ShowServiceReminder();
		reminder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Reset", reminder.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Reset moves the next service to the current odometer plus the service interval.
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(9000f + c.mServiceInterval, c.mServiceDistance, 0f);
	}
}
