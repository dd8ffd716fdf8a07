package com.caldemex.pdash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** What a rider does to the running app in the tests: start it, tap it, use its menu, wait. */
class Rider {
	final ActivityController<PDashMain> controller;
	final PDashMain main;
	final Supervisor sup;
	final GaugesView view;

	Rider() throws Exception {
		controller = Host.start();
		main = controller.get();
		sup = Host.supervisor(main);
		view = (GaugesView) main.findViewById(R.id.pdash);
	}

	/** Shows the named skin the way the app brings up its active one. */
	void skin(String name) {
		sup.sConfig.mActiveSkin = name;
		sup.PrepareSkins();
	}

	String skin() {
		// Skin entries are paths. Only the part before the first slash is the skin name.
		return sup.mSkins.get(sup.mSkinIndex).split("/")[0];
	}

	void tap(android.graphics.Rect area) {
		tap(area.centerX(), area.centerY());
	}

	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Multiplying by the supervisor's scale turns skin coordinates into view pixels.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * sup.mXScale, y * sup.mYScale, 0));
	}

	void drag(int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x * sup.mXScale, y * sup.mYScale, 0));
	}

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		Host.idle();
	}

	/** Waits, running the main thread's messages, until the condition holds. */
	static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock, so real time must pass. Each poll sleeps 50 ms and
		// then runs the main thread's messages.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// Checked only after the condition fails, so a condition that already holds never
			// times out.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			Host.idle();
		}
	}
}
