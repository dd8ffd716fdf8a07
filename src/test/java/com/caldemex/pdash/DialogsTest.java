/*
 * Opens the app's dialogs from the menu under Robolectric and works their widgets as a user would.
 * The tests cover the preferences dialog's unit conversions, address formatting and OK-time
 * parsing. They cover colour picking and its save into the skin file, skin enabling and archive
 * installs, and VIN and trouble-code lookup. The last test checks that an open dialog is rebuilt
 * when the screen turns. Values are read back from SystemConfig, DisplayConfig, the live data,
 * shared preferences or the saved skin file.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	/**
	 * Works for EditText and Button too, since both extend TextView.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text without a key event; the Enter-driven edits in the economy test use
	 * dispatchKeyEvent instead.
	 */
	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	@Test
	public void preferencesShowTheSettingsInUnitsAndSaveThemOnOk() throws Exception {
		// The bonded device is registered before Rider starts, so the preferences device list
		// finds exactly one entry.
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice tool = bta.getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(bta).setBondedDevices(Collections.singleton(tool));
		Rider r = new Rider();
		r.skin("default_analog");
		int gears = r.sup.gConfig.mNGears;
		r.menu(R.id.preferences);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(DisplayConfig.US, r.sup.dConfig.mUnits);
		assertEquals("5.0", text(d, R.id.fuelcap_obj));               // 18.9 l in US gallons
		assertEquals("Fuel capacity (gal)", text(d, R.id.fuelcap_text));
		// 117 x 9 / 5 + 32 = 242.6, shown rounded as 243.
		assertEquals("243", text(d, R.id.tempmax_obj));               // 117 C
		assertEquals(0xffff6666, ((ColorDrawable) d.findViewById(R.id.licensekey_obj).getBackground()).getColor());

		d.findViewById(R.id.radiometric_obj).performClick();          // the fields redraw at once
		assertEquals("18.9", text(d, R.id.fuelcap_obj));
		assertEquals("Fuel capacity (l)", text(d, R.id.fuelcap_text));
		assertEquals("117", text(d, R.id.tempmax_obj));

		// The paired scan tool fills the address; typing one gets its colons.
		ListView devices = (ListView) d.findViewById(R.id.device_list);
		assertEquals(1, devices.getCount());
		// Clicking position 0 copies the only paired device's address into the field.
		devices.performItemClick(null, 0, 0);
		assertEquals("00:11:22:AA:BB:CC", text(d, R.id.btaddress_obj));
		EditText address = (EditText) d.findViewById(R.id.btaddress_obj);
		address.setText("");
		// Appending one character at a time lets the field insert colons as it goes: 12 hex digits
		// become 17 characters.
		for (char c : "0A1B2C3D4E5F".toCharArray()) address.append(String.valueOf(c));
		assertEquals("0A:1B:2C:3D:4E:5F", address.getText().toString());

		type(d, R.id.redline_obj, "8000");
		type(d, R.id.fuelcap_obj, "");                                // empty keeps the old value
		type(d, R.id.odometer_obj, "1234.5");
		type(d, R.id.upshift_obj, "fast");                            // unparsable keeps the old value
		type(d, R.id.gear_obj, "99999999999");                         // too big for a count: kept too
		((CheckBox) d.findViewById(R.id.shiftgear_obj)).setChecked(true);
		d.findViewById(R.id.dismiss).performClick();
		// Runs the main-looper work queued by the OK click before the results are read.
		Host.idle();
		assertFalse(d.isShowing());
		SystemConfig c = r.sup.sConfig;
		assertEquals(8000, c.mRPMRedline);
		assertEquals(18.9f, c.mFuelCapacity, 0.001f);
		// Metric units were picked before typing, so the stored odometer equals the typed 1234.5.
		assertEquals(1234.5f, c.mOdometer, 0.01f);
		// The prior upshift point, 5000, survives the unreadable "fast".
		assertEquals(5000, c.mUpShiftPoint);
		assertEquals(gears, r.sup.gConfig.mNGears);
		assertEquals(DisplayConfig.METRIC, r.sup.dConfig.mUnits);
		assertEquals(DisplayConfig.INDICATOR_SHIFTLIGHT | DisplayConfig.GEAR_SHIFTLIGHT, r.sup.dConfig.mshiftLightMask);
		assertEquals("0A:1B:2C:3D:4E:5F", c.mBTAddress);
		// OK also writes the redline to the "pdash" preferences, and the analog RPM dial's maximum
		// follows it.
		assertEquals(8000, r.main.getSharedPreferences("pdash", 0).getInt("RPMRedline", 0));
		assertEquals(8000f, ((AnalogGaugeObj) r.sup.mGauges[Supervisor.AnalogRPMMeterObject]).mMaxValue, 0f);
	}

	@Test
	public void ukUnitsShowGallonsAndMilesAndOkKeepsTheValues() throws Exception {
		Rider r = new Rider();
		r.menu(R.id.preferences);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.radiouk_obj).performClick();
		// 18.9 / 4.546 = 4.16, shown as 4.2.
		assertEquals("4.2", text(d, R.id.fuelcap_obj));               // 18.9 l in UK gallons
		assertEquals("117", text(d, R.id.tempmax_obj));               // temperatures stay Celsius
		assertEquals(r.main.getString(R.string.coolanttemp_metric_text), text(d, R.id.coolanttemp_text));
		assertEquals(r.main.getString(R.string.fantemp_metric_text), text(d, R.id.fantemp_text));
		assertEquals(r.main.getString(R.string.ambienttemp_metric_text), text(d, R.id.ambient_text));
		assertEquals(r.main.getString(R.string.maxspeed_metric_text), text(d, R.id.speed_text));   // the metric slot
		d.findViewById(R.id.dismiss).performClick();
		assertEquals(DisplayConfig.IMPERIAL, r.sup.dConfig.mUnits);
		// Read back, 4.2 UK gallons is 4.2 x 4.546 = 19.09 l, inside the 0.25 tolerance.
		assertEquals(18.9f, r.sup.sConfig.mFuelCapacity, 0.25f);   // as shown, to a tenth of a gallon
		assertEquals(117, r.sup.sConfig.mMaxCoolantTemp);
	}

	@Test
	public void underUkUnitsAnEmptyOrUnreadableFieldKeepsItsSetting() throws Exception {
		Rider r = new Rider();
		SystemConfig c = r.sup.sConfig;
		float capacity = c.mFuelCapacity, interval = c.mServiceInterval;
		r.menu(R.id.preferences);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.radiouk_obj).performClick();
		type(d, R.id.fuelcap_obj, "");
		type(d, R.id.service_obj, "lots");
		d.findViewById(R.id.dismiss).performClick();
		// Both values must come back exactly, with a tolerance of 0, so no round trip through
		// gallons or miles may touch them.
		assertEquals(capacity, c.mFuelCapacity, 0f);
		assertEquals(interval, c.mServiceInterval, 0f);
	}

	@Test
	public void odometerAndEconomyEditsKeepTheTripAndTheAverage() throws Exception {
		Rider r = new Rider();
		SystemConfig c = r.sup.sConfig;
		r.sup.dConfig.mUnits = DisplayConfig.METRIC;
		c.mOdometer = 1000;
		c.mTripOdometer = 990;                                         // a 20 km trip with the live 10 km
		r.sup.hotel.odometer = 10;
		r.menu(R.id.preferences);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText odometer = (EditText) d.findViewById(R.id.odometer_obj);
		odometer.setText("1500");
		// Enter commits the field at once: the shown 1500 includes the live 10 km, so the stored
		// odometer moves by 490.
		odometer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		EditText economy = (EditText) d.findViewById(R.id.aveecon_obj);
		// 5 l/100km is 100 / 5 = 20 km/l, which becomes both the live average and the trip ratio
		// below.
		economy.setText("5");                                          // l/100km
		economy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		economy.setText(".");                                          // no number yet: the average stays
		economy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(20f, r.sup.hotel.fuel_consumption_average, 0.001f);
		assertEquals(20f, c.mTripFuelOdo / c.mTripFuel, 0.01f);
		d.findViewById(R.id.dismiss).performClick();
		assertEquals(1490f, c.mOdometer, 0.001f);                      // shown 1500 includes the live 10
		// The trip start moves by the same 490, from 990 to 1480, so 1490 + 10 - 1480 keeps the 20
		// km trip.
		assertEquals(20f, c.mOdometer + 10 - c.mTripOdometer, 0.001f);
		assertEquals(20f, r.sup.hotel.fuel_consumption_average, 0.001f);

		r.menu(R.id.preferences);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.radious_obj).performClick();
		economy = (EditText) d.findViewById(R.id.aveecon_obj);
		// 20 km/l x 2.352 = 47.04 US mpg.
		assertEquals("47.0", economy.getText().toString());            // 20 km/l in mpg
		economy.setText("40");
		economy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		d.findViewById(R.id.dismiss).performClick();
		// 40 US mpg / 2.352 = 17.006 km/l.
		assertEquals(17.006f, r.sup.hotel.fuel_consumption_average, 0.01f);
	}

	@Test
	public void colourPickerSetsAGaugeColourThatTheSkinFileKeeps() throws Exception {
		Rider r = new Rider();
		r.skin("default_digital");
		r.menu(R.id.selectcolors);
		Dialog colours = ShadowDialog.getLatestDialog();
		Button rpm = (Button) colours.findViewById(R.id.rpmcolorbut_obj);
		// The button text is the colour as eight lowercase hex digits, alpha first.
		assertEquals("ff00e5ff", rpm.getText().toString());
		rpm.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPicker);
		assertTrue(picker.isShowing());
		// The picker opens with the gauge's daylight colour on its current swatch.
		assertEquals(0xff00e5ff, swatch(picker.getWindow().getDecorView(), "current").getTag());
		swatch(picker.getWindow().getDecorView(), 0xffff0000).performClick();
		assertFalse(picker.isShowing());
		assertEquals("ffff0000", rpm.getText().toString());
		// The picked colour goes to both the daylight slot and the colour in use.
		assertEquals(0xffff0000, r.sup.mRPMGauge.mColors[GaugeObj.DAYLIGHT]);
		assertEquals(0xffff0000, r.sup.mRPMGauge.mColor);

		colours.findViewById(R.id.radiolowlight_obj).performClick();
		colours.findViewById(R.id.backgroundcolorbut_obj).performClick();
		swatch(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0xff0000ff).performClick();
		// With lowlight selected, the pick lands in index 1 of the background colours.
		assertEquals(0xff0000ff, r.sup.dConfig.mBackgroundColor[1]);
		colours.findViewById(R.id.radiodaylight_obj).performClick();   // the shared buttons follow the mode
		assertEquals(String.format("%08x", r.sup.dConfig.mBackgroundColor[0]), text(colours, R.id.backgroundcolorbut_obj));
		colours.dismiss();

		r.view.onWindowFocusChanged(true);                            // back on the dashboard: saved
		// The file is read from disk, so these checks see only what the save wrote.
		String skin = new String(Files.readAllBytes(new File(r.sup.mConfigFile.mSkinName).toPath()));
		assertTrue(skin.startsWith("SkinId="));
		// Colours are saved upper case as #AARRGGBB, daylight before lowlight; the RPM lowlight
		// keeps its starting colour.
		assertTrue(skin.contains("[/DisplaySettings/RPMObj/colour]\ndaylight=#FFFF0000\nlowlight=#FF00E5FF\n"));
		// The daylight background may be any opaque colour; only the lowlight pick is fixed.
		assertTrue(skin.matches("(?s).*\\[/DisplaySettings/BackgroundColour/colour\\]\ndaylight=#FF[0-9A-F]{6}\nlowlight=#FF0000FF\n.*"));
	}

	@Test
	public void aSharedColourButtonShowsAndSetsTheGaugeTheSkinDraws() throws Exception {
		Rider r = new Rider();
		r.skin("default_digital");
		r.menu(R.id.selectcolors);
		Dialog colours = ShadowDialog.getLatestDialog();
		// On default_digital the shared speed button shows the speed gauge's daylight colour.
		assertEquals(String.format("%08x", r.sup.mSpeedGauge.mColors[GaugeObj.DAYLIGHT]),
				text(colours, R.id.speedcolorbut_obj));
		colours.dismiss();

		r.skin("diag_digital");
		r.menu(R.id.selectcolors);
		colours = ShadowDialog.getLatestDialog();
		// On diag_digital the shared button belongs to the TPS gauge, and a pick on it recolours
		// that gauge.
		assertEquals(String.format("%08x", r.sup.mTPSGauge.mColors[GaugeObj.DAYLIGHT]), text(colours, R.id.tpscolorbut_obj));
		colours.findViewById(R.id.tpscolorbut_obj).performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(r.sup.mTPSGauge.mColors[GaugeObj.DAYLIGHT], swatch(picker, "current").getTag());
		swatch(picker, 0xffff0000).performClick();
		assertEquals(0xffff0000, r.sup.mTPSGauge.mColor);
	}

	/** The picker's swatch that matches: a colour (its tag) or a label (its text). */
	private static View swatch(View v, Object match) {
		// A boxed Integer match equals only an Integer tag, and a String match compares with the
		// text.
		if (v instanceof TextView && (match.equals(v.getTag()) || match.equals(((TextView) v).getText().toString()))) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// The search is depth first and the first hit wins, so a current swatch holding
				// the same colour as a palette swatch is found first, being in the top row.
				View found = swatch(((ViewGroup) v).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void skinManagerSkipsUncheckedSkinsAndInstallsArchives() throws Exception {
		// The archive is a zip in Downloads/com.caldemex.pdash holding two folder entries and one
		// skin file with a speed section and its colour.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "com.caldemex.pdash");
		dir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "night.zip")))) {
			for (String folder : new String[] { "skins-land/", "skins-land/night/" }) zip.putNextEntry(new ZipEntry(folder));
			zip.putNextEntry(new ZipEntry("skins-land/night/night.skin"));
			zip.write("SkinId=0\n[/DisplaySettings/SpeedObj]\nshow=true\n[/DisplaySettings/SpeedObj/colour]\ndaylight=#FFFFFFFF\n".getBytes());
		}
		Rider r = new Rider();
		r.skin("default_analog");
		r.menu(R.id.skinmanager);
		Dialog d = ShadowDialog.getLatestDialog();
		// Each skin's checkbox id is SkinIDs plus the skin's index in mSkins.
		CheckBox digital = (CheckBox) d.findViewById(SkinManager.SkinIDs + r.sup.mSkins.indexOf("default_digital/default_digital.skin"));
		assertEquals("default_digital", digital.getText().toString());
		assertTrue(digital.isChecked());
		digital.performClick();
		// Unchecking a skin records it in mNotChecked by its name without the path.
		assertTrue(r.sup.mNotChecked.containsKey("default_digital"));

		Button archive = (Button) d.findViewById(SkinManager.ArchiveIDs);
		// The archive button is labelled with the zip's name without ".zip".
		assertEquals("night", archive.getText().toString());
		archive.performClick();
		// The install extracts beside the zip, keeping the archive's folder layout.
		assertTrue(new File(dir, "skins-land/night/night.skin").isFile());
		assertEquals(8, ((ViewGroup) d.findViewById(R.id.installed_obj)).getChildCount());
		d.dismiss();

		r.skin("default_analog");
		r.tap(780, 400);
		// Stepping forward from default_analog now skips the unchecked default_digital.
		assertEquals("diag_analog", r.skin());                        // default_digital is skipped
		r.controller.pause();
		// The disabled skin list reaches the preferences once the activity pauses.
		assertEquals("default_digital", r.main.getSharedPreferences("pdash", 0).getString("DisabledSkins", null));
	}

	@Test
	public void diagnosticsDecodesATypedVinAndFindsTroubleCodes() throws Exception {
		Rider r = new Rider();
		r.menu(R.id.diagnostics);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText vin = (EditText) d.findViewById(R.id.decodevin_obj);
		vin.setText("1HD1FBD135Y612345");
		// Only the key-up event prompts the decode; setText alone leaves the info text as it was.
		vin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		String info = text(d, R.id.infotext_obj);
		assertTrue(info, info.startsWith("US/Domestic Harley Davidson Heavyweight (901cc and larger)\n"));
		assertTrue(info, info.contains("Model: FLHRI ROAD KING EFI\nEngine: 1550cc EFI\n"));
		assertTrue(info, info.contains("Year: 2005\nBuild Plant: York, PA\nSerial #: 612345\n"));

		EditText code = (EditText) d.findViewById(R.id.finddtc_obj);
		// A lower-case prefix is expected to list every matching code, here P0107 and P0108.
		code.setText("p010");
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
		assertEquals("P0107: MAP sensor open/low\nP0108: MAP sensor high\n", text(d, R.id.infotext_obj));
		code.setText("");
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals("", text(d, R.id.infotext_obj));
	}

	@Test
	public void anOpenDialogIsRebuiltWhenTheScreenTurns() throws Exception {
		Rider r = new Rider();
		r.menu(R.id.preferences);
		Dialog before = ShadowDialog.getLatestDialog();
		// Switching the qualifiers first makes the activity's resources report portrait before the
		// configuration change arrives.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port-mdpi");
		Configuration portrait = r.main.getResources().getConfiguration();
		r.controller.configurationChange(portrait);
		Host.idle();
		Dialog after = ShadowDialog.getLatestDialog();
		assertNotSame(before, after);
		assertFalse(before.isShowing());
		assertTrue(after.isShowing());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, ((SysConfigDialog) after).mOrient);
		// The rebuilt dialog still saves its edits to SystemConfig on OK.
		type(after, R.id.redline_obj, "7000");
		after.findViewById(R.id.dismiss).performClick();
		assertEquals(7000, r.sup.sConfig.mRPMRedline);
	}
}
