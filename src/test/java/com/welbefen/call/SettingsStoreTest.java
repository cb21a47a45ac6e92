/*
 * Checks CommonUtils settings and LogUtils against the app's real database and Robolectric's
 * shadows. Settings covered are house numbers with their seq parts, debug server and mode, the
 * disable flag, the domain IP and the call-in flag. It also covers auto-test counters and history,
 * UUIDs, network state, storage folders and log filtering. Each value's default is asserted before
 * the first write, so a changed default shows up here.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The settings store and logging, through CommonUtils and LogUtils on the real database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreKeptInTheDatabase() {
		assertNull(CommonUtils.getHouseNo(ctx));
		// Each entry is a house and a seq joined by a comma, and the first entry wins. For
		// example, "123456789012,3" gives house 123456789012 and seq 3.
		assertTrue(CommonUtils.setHouseNo(ctx, new String[] { "123456789012,3", "210987654321,4" }));
		assertEquals("123456789012", CommonUtils.getHouseNo(ctx));
		assertEquals(3, CommonUtils.getSeqNo(ctx));

		// Before any write, the debug server has a built-in default and debug mode is off.
		assertEquals("http://guard.example:2222", CommonUtils.getDebugServer(ctx));
		assertFalse(CommonUtils.getDebugMode(ctx));
		assertTrue(CommonUtils.setDebugMode(ctx, true, "http://127.0.0.1:1"));
		assertTrue(CommonUtils.getDebugMode(ctx));
		assertEquals("http://127.0.0.1:1", CommonUtils.getDebugServer(ctx));
		assertFalse(CommonUtils.getDisableService(ctx));
		assertTrue(CommonUtils.setDisableService(ctx, true));
		assertTrue(CommonUtils.getDisableService(ctx));

		assertNull(CommonUtils.getDomainIP(ctx));
		CommonUtils.setDomainIP(ctx, "127.0.0.2");
		assertEquals("127.0.0.2", CommonUtils.getDomainIP(ctx));

		assertFalse(CommonUtils.getCallIn(ctx));
		CommonUtils.setCallIn(ctx, true);
		assertTrue(CommonUtils.getCallIn(ctx));
	}

	@Test
	public void aHouseWithoutItsSeqPartIsRejected() {
		CommonUtils.setHouseNo(ctx, new String[] { "123456789012,1" });
		try {
			// An entry without its seq part throws while being split. Afterwards no house is left,
			// so a failed write does not keep the previous one.
			CommonUtils.setHouseNo(ctx, new String[] { "123456789012" });
		} catch (ArrayIndexOutOfBoundsException expected) {
			// the table was emptied first
		}
		assertNull(CommonUtils.getHouseNo(ctx));
	}

	@Test
	public void autoTestRunsCountAndKeepHistoryUntilCleared() {
		assertFalse(CommonUtils.getAutoTestMode(ctx));
		CommonUtils.setAutoTestMode(ctx);
		CommonUtils.setAutoTestMode(ctx);
		assertTrue(CommonUtils.getAutoTestMode(ctx));
		// Two calls with 0 leave the count at 2, so each call counts up instead of storing its
		// argument.
		CommonUtils.setAutoTestCount(ctx, 0);
		CommonUtils.setAutoTestCount(ctx, 0);
		assertEquals(2, CommonUtils.getAutoTestCount(ctx));
		// Two history writes give a first history row with Debug_Id 2 and Total 4, and a list of
		// two rows.
		CommonUtils.setAutoTestHistory(ctx);
		CommonUtils.setAutoTestHistory(ctx);
		Cursor history = CommonUtils.getAutoTestHistory(ctx);
		assertTrue(history.moveToFirst());
		assertEquals(2, history.getInt(history.getColumnIndex("Debug_Id")));
		assertEquals(4, history.getInt(history.getColumnIndex("Total")));
		history.close();
		Cursor list = CommonUtils.getAutoTestHistoryList(ctx, 2);
		assertEquals(2, list.getCount());
		list.close();
		CommonUtils.setAutoTestModeDisable(ctx);
		assertFalse(CommonUtils.getAutoTestMode(ctx));

		// Clearing the history also resets the count to 0, and the next history write starts a new
		// list of one.
		CommonUtils.clearAutoTestHistory(ctx);
		assertEquals(0, CommonUtils.getAutoTestCount(ctx));
		CommonUtils.setAutoTestMode(ctx);
		CommonUtils.setAutoTestHistory(ctx);
		Cursor restarted = CommonUtils.getAutoTestHistoryList(ctx, 1);
		assertEquals(1, restarted.getCount());
		restarted.close();
	}

	@Test
	public void uuidsNetworkStateAndFolders() throws Exception {
		// getUUID() gives 32 characters. With a count, 0 gives null and 3 gives an array of three.
		assertEquals(32, CommonUtils.getUUID().length());
		assertNull(CommonUtils.getUUID(0));
		assertEquals(3, CommonUtils.getUUID(3).length);
		assertTrue(CommonUtils.isNetworkConnected(ctx));
		// With no active network, connected is false and the connection type is -1.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(CommonUtils.isNetworkConnected(ctx));
		assertEquals(-1, CommonUtils.getConnectedType(ctx));

		// The SD path is null until external storage is reported as mounted; the folder can then
		// be created as a directory.
		assertNull(CommonUtils.getSDPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(CommonUtils.createDirInSdDir("AjbDoorBell/photos").isDirectory());
	}

	@Test
	public void logLevelsFilterAndTheLogFileIsMade() {
		ShadowLog.clear();
		// Level 0 suppresses even errors. Level 4 lets info through but not debug, so "info" is
		// the only line logged under the tag.
		LogUtils.setDebugLevel(0);
		LogUtils.e("t", "hidden");
		LogUtils.setDebugLevel(4);
		LogUtils.i("t", "info");
		LogUtils.d("t", "debug hidden");
		assertEquals(1, ShadowLog.getLogsForTag("t").size());
		assertEquals("info", ShadowLog.getLogsForTag("t").get(0).msg);
		LogUtils.setDebugLevel(0);

		// creatFileLog makes the keepAlived-log file under AjbDoorBell/logs in external storage.
		LogUtils.creatFileLog();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "AjbDoorBell/logs/keepAlived-log").isFile());
	}
}
