/*
 * Reads and writes int values in the app's default shared preferences; putValue uses commit, so
 * the write is finished before it returns.
 */
package com.drararia.westore.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Int values kept in the app's default preferences.
 */
public class SharedPrefsUtil {

	public static int getValue(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	public static void putValue(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
