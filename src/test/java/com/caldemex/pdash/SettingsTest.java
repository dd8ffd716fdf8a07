/*
 * Checks that pausing the dashboard writes its settings and the skin file, and that a fresh Rider
 * starts from what was written.
 */
package com.caldemex.pdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * Returns the file's first line, or null if the file is empty; for a skin file this is its
	 * SkinId line.
	 */
	private static String firstLine(String file) throws Exception {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			return in.readLine();
		}
	}

	@Test
	public void aPauseSavesSettingsAndSkinAndTheNextStartReadsThemBack() throws Exception {
		Rider first = new Rider();
		first.skin("default_digital");
		// mSkinName is used as the skin file's path, which is read before and after the pause.
		String skinFile = first.sup.mConfigFile.mSkinName;
		String installedId = firstLine(skinFile);
		first.sup.sConfig.mOdometer = 1234.5f;
		first.sup.sConfig.mFuelLevel = 7.5f;
		first.sup.dConfig.mUnits = DisplayConfig.METRIC;
		first.sup.mNotChecked.put("vrod_plus", 0);
		// The pause is the step that saves both settings and skin.
		first.controller.pause();

		String savedId = firstLine(skinFile);
		// A new 32-hex-digit id replaces the installed one.
		assertTrue(savedId, savedId.matches("SkinId=[0-9A-F]{32}"));
		assertNotEquals(installedId, savedId);
		// The units choice is written into the skin file itself as its own line.
		assertTrue(new String(Files.readAllBytes(Paths.get(skinFile))).contains("\nUnits=0\n"));

		// A second Rider must read back every value set before the pause, along with the
		// checked-skin entry.
		Rider next = new Rider();
		assertEquals("default_digital", next.skin());
		assertEquals(1234.5f, next.sup.sConfig.mOdometer, 0.001f);
		assertEquals(7.5f, next.sup.sConfig.mFuelLevel, 0.001f);
		assertEquals(DisplayConfig.METRIC, next.sup.dConfig.mUnits);
		assertTrue(next.sup.mNotChecked.containsKey("vrod_plus"));
	}
}
