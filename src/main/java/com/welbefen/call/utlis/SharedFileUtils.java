/*
 * Wraps one SharedPreferences instance opened once in the constructor. The getters return false or
 * 0 for keys never stored, and each put commits synchronously before returning.
 */
package com.welbefen.call.utlis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences file, Constants.SharedFile.FILE_NAME.
 */
public class SharedFileUtils {
	private final SharedPreferences sp;

	public SharedFileUtils(Context context) {
		sp = context.getSharedPreferences(Constants.SharedFile.FILE_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * No int getter is offered, and reading this key with getLong throws ClassCastException, since
	 * the stored type is int.
	 */
	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
