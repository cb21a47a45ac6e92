/*
 * Wraps android.util.Log behind one static level and prepares a log file under external storage.
 * Each method prints only when debugLevel is at least its own constant, and the static block sets
 * the level to 0, so nothing prints until setDebugLevel raises it.
 */
package com.welbefen.call.utlis;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class LogUtils {

	static final int DEBUG_ASSERT = 1;
	static final int DEBUG_ERROR = 2;
	static final int DEBUG_WARN = 3;
	static final int DEBUG_INFO = 4;
	static final int DEBUG_DEBUG = 5;
	static final int DEBUG_VERBOSE = 6;
	static int debugLevel = DEBUG_VERBOSE;
	static {
		// Overrides the initializer above, so every method starts out silent.
		debugLevel = 0;
	}

	public static void v(String tag, String msg) {
		if (debugLevel >= DEBUG_VERBOSE)
			Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (debugLevel >= DEBUG_DEBUG)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (debugLevel >= DEBUG_INFO)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (debugLevel >= DEBUG_WARN)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (debugLevel >= DEBUG_ERROR)
			Log.e(tag, msg);
	}

	/**
	 * Assert-level messages go out through Log.w and show with warning priority.
	 */
	public static void a(String tag, String msg) {

		if (debugLevel >= DEBUG_ASSERT)
			Log.w(tag, msg);

	}

	public static int getDebugLevel() {
		return debugLevel;

	}

	/**
	 * There is no range check. For example, 3 enables w, e and a but not i, d or v, and any value
	 * of 6 or more enables all of them.
	 */
	public static void setDebugLevel(int debuglevel) {

		debugLevel = debuglevel;

	}

	public static void creatFileLog() {

		try {

			createDebugDirectory();

			// The directory result is ignored. If the directories are missing, createNewFile
			// throws and the empty catch swallows the exception.
			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ Constants.LOG_DIR
					+ "/logs" + "/keepAlived" + "-log");
			if (!file.exists()) {
				file.createNewFile();
			}

		} catch (IOException e1) {

		}
	}

	private static String getLogDirectory() {

		return Environment.getExternalStorageDirectory().toString() + "/"
				+ Constants.LOG_DIR;

	}

	private static boolean createDebugDirectory() {
		boolean isSuccess = true;

		File dir = new File(getLogDirectory());

		if (!dir.exists()) {
			// mkdir creates only one level, so the base directory must exist before the logs
			// subdirectory can be made.
			isSuccess = dir.mkdir();
		}

		// the "logs" subdirectory is needed as well, also right after the base directory was created
		if (isSuccess) {
			File subDir = new File(dir.getPath() + "/logs");
			if (!subDir.exists()) {
				isSuccess = subDir.mkdir();
			} else {
				// An existing plain file named logs counts as a failure.
				isSuccess = subDir.isDirectory();
			}
		}

		return isSuccess;
	}

}
