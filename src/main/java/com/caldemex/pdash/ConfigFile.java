package com.caldemex.pdash;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A skin file: a "SkinId=..." first line, then sections named by path, such as
 * "[/DisplaySettings/AnalogSpeedObj/position]", each holding "key=value" lines. SetPath selects
 * the section that the get and put calls work on; colours are written as #AARRGGBB.
 */
public class ConfigFile {
	String mSkinName;
	String mSkinId = null;
	Map<String, Map<String, String>> mSections = new LinkedHashMap<String, Map<String, String>>();
	String mPath = "";

	public ConfigFile(String skinName) {
		mSkinName = skinName;
		Map<String, String> section = null;
		try {
			BufferedReader in = new BufferedReader(new FileReader(skinName));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Headers are matched on the trimmed line. A header seen twice reopens the same
				// map, so its keys merge and the later values win.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = Section(line.substring(1, line.length() - 1));
					continue;
				}
				int eq = line.indexOf('=');
				// Lines with no '=', or with nothing before it, are skipped; blank lines go this
				// way too.
				if (eq <= 0) continue;
				if (section == null) {
					// Before the first section only SkinId is kept. Other lines there are dropped
					// and never written back by Save.
					if (line.startsWith("SkinId=")) mSkinId = line.substring(eq + 1);
				} else {
					// A repeated key keeps its first position in the section but takes the last
					// value.
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			in.close();
		} catch (IOException e) {
			// A missing or unreadable skin gives an empty file: every get returns its default.
		}
	}

	private Map<String, String> Section(String path) {
		Map<String, String> section = mSections.get(path);
		if (section == null) {
			section = new LinkedHashMap<String, String>();
			mSections.put(path, section);
		}
		return section;
	}

	/** Selects a section and tells whether the file holds it. */
	public boolean SetPath(String path) {
		// mPath is set even for an absent section: gets then return their defaults, and the first
		// put creates the section.
		mPath = path;
		return mSections.containsKey(path);
	}

	public String getString(String key, String defValue) {
		Map<String, String> section = mSections.get(mPath);
		String value = (section == null) ? null : section.get(key);
		return (value == null) ? defValue : value;
	}

	public int getInt(String key, int defValue) {
		try {
			// An unparsable stored value also falls back to the default.
			return Integer.parseInt(getString(key, Integer.toString(defValue)));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public float getFloat(String key, float defValue) {
		try {
			return Float.parseFloat(getString(key, Float.toString(defValue)));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		// Any stored text other than "true", in any case, reads as false rather than as the
		// default.
		return Boolean.parseBoolean(getString(key, Boolean.toString(defValue)));
	}

	public int getColour(String key, int defValue) {
		try {
			// Text that Color.parseColor rejects falls back to the default.
			return Color.parseColor(getString(key, String.format("#%08X", defValue)));
		} catch (IllegalArgumentException e) {
			return defValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		Section(mPath).put(key, Boolean.toString(value));
	}

	public void putInt(String key, int value) {
		Section(mPath).put(key, Integer.toString(value));
	}

	public void putColour(String key, int value) {
		// %08X keeps leading zeros, so alpha is always written: 0xFF00E5FF becomes "#FF00E5FF".
		Section(mPath).put(key, String.format("#%08X", value));
	}

	/** Writes the file back, SkinId line first; a null name writes to mSkinName. */
	public boolean Save(String fileName) {
		if (fileName == null) fileName = mSkinName;
		try {
			FileWriter out = new FileWriter(fileName);
			if (mSkinId != null) out.write("SkinId=" + mSkinId + "\n");
			// Sections are written in the order they were first read or created.
			for (Map.Entry<String, Map<String, String>> section : mSections.entrySet()) {
				out.write("[" + section.getKey() + "]\n");
				for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
					out.write(entry.getKey() + "=" + entry.getValue() + "\n");
				}
			}
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
