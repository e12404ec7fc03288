/*
 * Thin static wrappers that read, write and remove typed values in one private preferences file,
 * looking the file up again from the given context on each call.
 */
package com.wellebex.lightview.base.util;

import android.content.Context;

public class SharedPrefUtil {

	/**
	 * Every method uses this one file, so all value types share a single key space and a key must
	 * be read with the type it was written with, or the getter throws ClassCastException.
	 */
	private static final String prefName = "lightIn_pref";

	/**
	 * Writes use apply, so they reach memory at once and disk in the background, with no failure
	 * reported to the caller.
	 */
	public static void saveBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void saveString(Context context, String key, String value) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void saveInt(Context context, String key, int value) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void saveLong(Context context, String key, long value) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}

	public static long getLong(Context context, String key, long defValue) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getLong(key, defValue);
	}
	public static void remove(Context context, String key) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().remove(key).apply();
	}

}
