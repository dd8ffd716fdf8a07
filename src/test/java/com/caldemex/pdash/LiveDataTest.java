/*
 * Runs the whole app under Robolectric against a scan tool attached to its supervisor, and checks
 * live bus data, the battery request throttle, the diagnostics dialog, reconnects, ride logging
 * and diagnostic mode. Each test builds a Rider, which starts the activity, and most then call
 * connected() to attach the tool and wait for a working link. Rider.await polls a condition and
 * runs main-thread messages between polls, so values written off the main thread reach the hotel,
 * the dialogs and the toasts before each check. The tool field, set by connected(), lets a test
 * change how the tool answers partway through.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * The qualifiers give an 800 by 480 landscape screen at mdpi, where one dp is one pixel, and
 * native graphics mode makes drawing really render.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveDataTest {
	/**
	 * Set by connected() and replaced in each test that calls it; tests that never call it leave
	 * it null.
	 */
	private ScanTool tool;

	/**
	 * The wait also requires a coolant temperature above zero, so at least one bus frame has been
	 * decoded and not just the link opened.
	 */
	private Rider connected() throws Exception {
		final Rider r = new Rider();
		tool = ScanTool.attach(r.sup);
		Rider.await("the scan tool link", 20000, () -> r.sup.mConnected && r.sup.hotel.coolant_temp > 0);
		return r;
	}

	@Test
	public void liveBusDataReachesTheGaugesAndTheBatteryIsReadOncePerMinute() throws Exception {
		final Rider r = connected();
		// Speed above 10 with a gear engaged shows that the tool's replies have moved past idle,
		// which the rpm, coolant and battery checks rely on.
		Rider.await("the bike to ride off", 20000, () -> r.sup.hotel.speed > 10 && r.sup.hotel.gear > 0);
		Hotel h = r.sup.hotel;
		assertTrue(h.rpms >= 1500);
		assertTrue(h.coolant_temp >= 25);
		assertTrue(h.battery > 12);
		Rider.await("the odometer to run", 10000, () -> r.sup.hotel.odometer > 0 && r.sup.hotel.fuel_consumption > 0);
		// The dial and lamp are checked only after the view has an 800 by 480 surface to draw on,
		// matching the configured screen.
		new BitmapSurface(800, 480).attach(r.view);
		final AnalogGaugeObj speedDial = (AnalogGaugeObj) r.sup.mGauges[Supervisor.AnalogSpeedObject];
		Rider.await("the lamp and dial to show it", 10000, () -> r.sup.mConnectionIndicator.mState && speedDial.mVal > 10);
		assertEquals(ClientThread.MONITOR_MODE, r.sup.mSerialThread.GetMode());
		assertEquals("1HD1FBD135Y612345", new String(r.sup.decoder.mVIN, 0, 17));

		// The first battery broadcast a minute after the last asks the tool; the next one does not.
		final PDashMain.BatteryLevelReceiver receiver = receiver(r.main);
		// Zeroing lastTime makes the next broadcast count as overdue, and zeroing battery lets the
		// wait see a fresh reading rather than the earlier one.
		receiver.lastTime = 0;
		r.sup.hotel.battery = 0;
		r.main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		Rider.await("the battery reading", 10000, () -> r.sup.hotel.battery > 12);
		long next = receiver.lastTime;
		// After a request, lastTime holds when the next one may go out, so it must sit well over
		// 50 seconds in the future.
		assertTrue(next > System.currentTimeMillis() + 50000);
		r.main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		Host.idle();
		// The second broadcast comes inside that window, so lastTime stays as it was and no
		// request is sent.
		assertEquals(next, receiver.lastTime);

		// A reply that comes in two reads is read up to its prompt.
		tool.splitReplyTo("ATRV");
		// The split reply must not leave the link outside monitor mode; the test waits for monitor
		// mode before it asks again.
		Rider.await("monitoring again", 10000, () -> r.sup.mSerialThread.GetMode() == ClientThread.MONITOR_MODE);
		receiver.lastTime = 0;
		r.sup.hotel.battery = 0;
		r.main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		Rider.await("the battery reading in two parts", 10000, () -> r.sup.hotel.battery > 12);
		// Either of the tool's two battery values counts as a whole reply; a reading cut at the
		// first read would match neither.
		assertTrue("read " + r.sup.hotel.battery, r.sup.hotel.battery == 14.2f || r.sup.hotel.battery == 12.6f);
	}

	@Test
	public void diagnosticsDialogReadsTheVinAndTroubleCodesAndClearsThem() throws Exception {
		final Rider r = connected();
		r.menu(R.id.diagnostics);
		final Dialog diag = ShadowDialog.getLatestDialog();
		// Every result of the dialog's buttons is written to this one text view, so each wait
		// searches its text.
		final TextView info = (TextView) diag.findViewById(R.id.infotext_obj);

		diag.findViewById(R.id.retrievevin_obj).performClick();
		Rider.await("the VIN", 20000, () -> info.getText().toString().contains("Serial #: 612345"));
		assertTrue(info.getText().toString().contains("Harley Davidson"));
		assertEquals("1HD1FBD135Y612345", ((TextView) diag.findViewById(R.id.decodevin_obj)).getText().toString());

		diag.findViewById(R.id.retrievedtcs_obj).performClick();
		Rider.await("the trouble codes", 20000, () -> info.getText().toString().contains("P0107: MAP sensor open/low"));
		String codes = info.getText().toString();
		assertTrue(codes, codes.contains("P0562: Battery voltage low"));
		assertTrue(codes, codes.contains("B1004: Fuel sender low"));

		assertTrue(r.sup.hotel.tell_tale[3]);                           // the check-engine lamp is lit
		diag.findViewById(R.id.cleardtcs_obj).performClick();
		// Clearing counts as done only once no request is pending, the thread is back in monitor
		// mode and the decoder holds no codes.
		Rider.await("the codes to clear", 20000, () -> r.sup.mSerialThread.mRequest == 0
				&& r.sup.mSerialThread.GetMode() == ClientThread.MONITOR_MODE && r.sup.decoder.mDTCs.isEmpty());
		diag.findViewById(R.id.retrievedtcs_obj).performClick();
		Rider.await("the empty list", 20000, () -> info.getText().toString().contains("No Diagnostic Trouble Codes Detected"));
		Rider.await("the check-engine lamp to go out", 10000, () -> !r.sup.hotel.tell_tale[3]);
	}

	@Test
	public void theDiagnosticsDialogShowsTheVinAfterThePhoneLeavesAndReturnsToTheApp() throws Exception {
		final Rider r = connected();
		r.menu(R.id.diagnostics);
		final Dialog diag = ShadowDialog.getLatestDialog();
		final TextView info = (TextView) diag.findViewById(R.id.infotext_obj);
		// The dialog stays open across pause and resume, so its VIN button must work over the link
		// made after resuming.
		r.controller.pause().resume();
		Rider.await("the new link", 20000, () -> r.sup.mConnected);
		diag.findViewById(R.id.retrievevin_obj).performClick();
		Rider.await("the VIN", 20000, () -> info.getText().toString().contains("Serial #: 612345"));
	}

	@Test
	public void aMistypedScanToolAddressGetsTheFailureToastAndARetry() throws Exception {
		final Rider r = new Rider();
		r.menu(R.id.preferences);
		// The address is not hex, so each attempt to connect to it fails; the test checks the
		// failure toast comes back after ShadowToast.reset(), which shows a retry.
		Dialog prefs = ShadowDialog.getLatestDialog();
		((EditText) prefs.findViewById(R.id.btaddress_obj)).setText("GG:HH:II:JJ:KK:LL");
		prefs.findViewById(R.id.dismiss).performClick();
		Host.idle();
		assertEquals("GG:HH:II:JJ:KK:LL", r.sup.sConfig.mBTAddress);
		Rider.await("the failure toast", 20000, () -> ShadowToast.showedToast("Bluetooth Remote Device Failed."));
		ShadowToast.reset();
		Rider.await("a retry", 20000, () -> ShadowToast.showedToast("Bluetooth Remote Device Failed."));
	}

	@Test
	public void aModeSwitchWithMoreThanHalfTheInputBufferPendingKeepsTheLink() throws Exception {
		Rider r = new Rider();
		// A bare ClientThread with in-memory streams, so AbsorbPending runs with no device; mInOff
		// of 600 matches the 600 unread bytes in the input.
		ClientThread link = new ClientThread(r.main.mHandler, r.sup);
		link.mIsOk = true;
		link.outStream = new ByteArrayOutputStream();
		link.inStream = new ByteArrayInputStream(new byte[600]);      // monitor data not yet read
		link.mInOff = 600;
		link.AbsorbPending();
		assertFalse(link.mError);
	}

	@Test
	public void loggingWritesARideLogAndLogOnlyLetsTheScreenSleep() throws Exception {
		final Rider r = connected();
		r.menu(R.id.preferences);
		Dialog prefs = ShadowDialog.getLatestDialog();
		// Both boxes are ticked, so logging and log-only are on, and the keep-screen-on flag must
		// then be clear.
		prefs.findViewById(R.id.log_data_obj).performClick();
		prefs.findViewById(R.id.log_data_only_obj).performClick();
		prefs.findViewById(R.id.dismiss).performClick();
		Host.idle();
		assertTrue(r.sup.sConfig.mLogData);
		assertEquals(0, r.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Three seconds of live traffic give the logger enough frames for the count of more than
		// 10 below.
		Thread.sleep(3000);
		r.menu(R.id.preferences);                                       // logging off: the screen stays on again
		prefs = ShadowDialog.getLatestDialog();
		prefs.findViewById(R.id.log_data_obj).performClick();
		prefs.findViewById(R.id.dismiss).performClick();
		Host.idle();
		assertFalse(r.sup.sConfig.mLogDataOnly);
		assertTrue((r.main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Pausing and stopping the activity ends the ride, so the log file is complete before it
		// is read.
		r.controller.pause().stop();
		File logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.caldemex.pdash/RideLogs");
		File[] files = logs.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".dat"));
		DataInputStream in = new DataInputStream(new FileInputStream(files[0]));
		// Each file starts with an int version, then records that each begin with one header byte.
		assertEquals(Logging.DataFormatVersion, in.readInt());
		int vehicleRecords = 0;
		while (in.available() > 0) {
			int header = in.readUnsignedByte();
			// A header at or above TaggedIndicator has its length in the bits of TaggedLength and
			// its tag in the TagValue bits shifted down by 4; a lower header is the length itself.
			int len = header >= Logging.TaggedIndicator ? header & Logging.TaggedLength : header;
			if (header >= Logging.TaggedIndicator && ((header & Logging.TagValue) >> 4) == Logging.VehicleDataTag) vehicleRecords++;
			in.skipBytes(len);
		}
		in.close();
		assertTrue("bus frames logged: " + vehicleRecords, vehicleRecords > 10);
	}

	@Test
	public void silenceDropsTheLinkAndTheAppReconnects() throws Exception {
		final Rider r = connected();
		tool.setAnswering(false);
		Rider.await("the link to drop", 20000, () -> !r.sup.mConnected);
		// The thread is taken after the drop; the final check shows it is still running once the
		// link is back.
		final ClientThread thread = r.sup.mSerialThread;
		// This toast marks a new connection attempt while the tool is silent.
		Rider.await("a new connection attempt", 20000, () -> "Initializing Scantool...".equals(ShadowToast.getTextOfLatestToast()));
		tool.setAnswering(true);
		Rider.await("the link to come back", 30000, () -> r.sup.mConnected);
		assertTrue(thread.isAlive());
	}

	@Test
	public void batteryTapSwitchesToDiagnosticData() throws Exception {
		final Rider r = connected();
		r.skin("default_digital");
		android.graphics.Rect battery = r.sup.mBatteryGauge.mArea;
		// Rider.tap scales the gauge's own coordinates by mXScale and mYScale, so the center of
		// mArea hits the battery gauge on screen.
		r.tap(battery.centerX(), battery.centerY());
		Rider.await("diagnostic mode", 20000, () -> r.sup.mSerialThread.GetMode() == ClientThread.DIAGNOSTIC_MODE
				&& r.sup.diagData.afr > 0 && r.sup.diagData.tps >= 0 && r.sup.diagData.wegoFront > 0);
		assertEquals(13.5f, r.sup.diagData.afr, 0.01f);

	}

	@Test
	public void aDiagnosticSkinStartsDiagnosticMode() throws Exception {
		final Rider r = connected();
		r.skin("diag_digital");
		// Only the diagnostic skin is chosen here, with no tap, to show that the skin alone starts
		// diagnostic mode.
		Rider.await("diagnostic mode", 20000, () -> r.sup.mSerialThread.GetMode() == ClientThread.DIAGNOSTIC_MODE && r.sup.diagData.frontAdvance > 0);
		assertEquals(30.0f, r.sup.diagData.frontAdvance, 0.01f);
	}

	/**
	 * mBatteryLevelReceiver is private, so it is read by reflection to reach the lastTime that the
	 * battery throttle keeps.
	 */
	private static PDashMain.BatteryLevelReceiver receiver(PDashMain main) throws Exception {
		java.lang.reflect.Field f = PDashMain.class.getDeclaredField("mBatteryLevelReceiver");
		f.setAccessible(true);
		return (PDashMain.BatteryLevelReceiver) f.get(main);
	}
}
