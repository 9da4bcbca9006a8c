/*
 * Stores string settings in two Preferences stores: keys in sharedKeys go to savedPrefs and all
 * others to prefs. Reads look in savedPrefs first, then prefs, then the default. All three fields
 * must be set before either method runs.
 */
package com.taltavik.cache;

import com.badlogic.gdx.Preferences;

import java.util.HashSet;

public final class GameStorage {
	public static Preferences prefs;
	public static Preferences savedPrefs;
	public static HashSet<String> sharedKeys;

	public static String readValue(String key, String defaultValue) {
		String val = savedPrefs.getString(key, prefs.getString(key, defaultValue));
		Logger.log("STORAGE READ: key: " + key + ", value retrieved: " + val, Logger.LEVEL_INFO);
		return val;
	}

	public static void writeValue(String key, String val) {
		Logger.log("STORAGE SAVE: key: " + key + ", value: " + val, Logger.LEVEL_INFO);
		if (sharedKeys.contains(key)) {
			savedPrefs.putString(key, val);
			savedPrefs.flush();
		} else {
			prefs.putString(key, val);
			prefs.flush();
		}

	}
}
