// The README's start: runs the app under Robolectric the way Android starts it (Host), on an
// 800x480 landscape screen, with BitmapSurface as its display. It is a start, not a test, and
// stays out of the normal test run. Properties: -Dskin=NAME picks the skin (default
// default_analog); -Ddemo=true taps the connection lamp to play the bundled demo ride, while
// -Ddemo=false has the scan-tool stand-in answer instead; -Dseconds=N sets how long it runs.
// It writes the last frame the app drew to target/dashboard.png and prints the values on show.
package com.caldemex.pdash;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDashboard {
	@Test
	public void run() throws Exception {
		String skin = System.getProperty("skin", "default_analog");
		boolean demo = Boolean.parseBoolean(System.getProperty("demo", "true"));
		int seconds = Integer.parseInt(System.getProperty("seconds", "8"));

		// The skin is picked as a rider's last choice is kept: the ActiveSkin setting.
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("pdash", Context.MODE_PRIVATE).edit().putString("ActiveSkin", skin).commit();

		PDashMain main = Host.start().get();
		Supervisor sup = Host.supervisor(main);
		if (!demo) ScanTool.attach(sup);
		GaugesView view = (GaugesView) main.findViewById(R.id.pdash);
		BitmapSurface surface = new BitmapSurface(800, 480);
		surface.attach(view);

		if (demo) {
			// A tap on the connection lamp plays the demo, once the scan-tool link is down.
			while (sup.mSerialThread != null && sup.mSerialThread.mIsOk) Thread.sleep(50);
			Rect lamp = sup.mConnectionIndicator.mArea;
			long now = SystemClock.uptimeMillis();
			view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lamp.centerX(), lamp.centerY(), 0));
		}
		int frames = surface.frames();
		Thread.sleep(seconds * 1000L);
		Host.idle();
		assertTrue("the dashboard drew no frame", surface.awaitFrames(frames + 1, 5000) > frames);

		File png = new File("target/dashboard.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			surface.lastFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Hotel h = sup.hotel;
		System.out.printf("skin %s, demo %s: speed %.1f km/h, RPM %d, gear %d, coolant %d C, odometer %.2f km, connected %s%n",
				sup.sConfig.mActiveSkin, demo, h.speed, h.rpms, h.gear, h.coolant_temp, h.odometer, sup.mConnected);
		System.out.println("last frame: " + png);
	}
}
