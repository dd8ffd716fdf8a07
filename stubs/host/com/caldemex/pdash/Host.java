// The host's part of a start under Robolectric, which stands in for the phone: storage mounted,
// the launcher CaldeMex started, the intent it sends followed to PDashMain, the disclaimer's OK
// and then the service reminder's Dismiss pressed. The app's own classes do everything else.
package com.caldemex.pdash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

public class Host {
	/** Starts the launcher, follows its intent and returns the running dashboard. */
	public static ActivityController<PDashMain> start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CaldeMex splash = Robolectric.buildActivity(CaldeMex.class).setup().get();
		Intent next = null;
		long end = System.currentTimeMillis() + 10000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) throw new IllegalStateException("the launcher started nothing");
		ActivityController<PDashMain> main = Robolectric.buildActivity(PDashMain.class, next).setup();
		AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The service reminder follows; Dismiss closes it before its own timer would.
		AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (reminder != disclaimer && reminder.isShowing()) {
			reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
		}
		return main;
	}

	/** Runs what the app posted to its main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dashboard's Supervisor, which PDashMain keeps to itself. */
	public static Supervisor supervisor(PDashMain main) {
		try {
			Field f = PDashMain.class.getDeclaredField("mSupervisor");
			f.setAccessible(true);
			return (Supervisor) f.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
