/*
 * Opens MonitorActivity against a local CallServer and checks the session its MonitorClient runs.
 * The session looks up and monitors the stored house, shows video, counts down from 15 seconds and
 * closes. setUp stores the server's URL before any screen is built, and each test stores the house
 * before open(), because the screen starts its session during setup. Without a house, or with the
 * server unreachable, the screen must not hang.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.welbefen.call.api.MonitorClient;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.stub.CallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The door monitor screen against the call-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CallServer server;

	@Before
	public void setUp() throws Exception {
		server = new CallServer();
		CommonUtils.setDebugMode(app, false, server.getUrl());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private MonitorActivity open() {
		return Robolectric.buildActivity(MonitorActivity.class).setup().get();
	}

	@Test
	public void theMonitorShowsVideoAndClosesAfterItsCountdown() throws Exception {
		// A long stream of frames keeps the session alive long enough to watch the countdown tick
		// from 00:15 to 00:14.
		server.monitorFrames = 1000;
		CommonUtils.setHouseNo(app, new String[] { Host.HOUSE + ",0" });
		MonitorActivity a = open();
		MonitorClient monitor = ReflectionHelpers.getField(a, "monitorClient");
		GLFrameRenderer renderer = ReflectionHelpers.getField(monitor, "mGLFRenderer");
		TextView countdown = ReflectionHelpers.getField(monitor, "timer_txt");
		// The countdown is matched by prefix, so anything after the time is ignored.
		Host.until(() -> countdown.getText().toString().startsWith("00:15"));
		Host.until(() -> renderer.getFrames() > 0);
		assertEquals(CallServer.WIDTH, renderer.getFrameWidth());
		assertEquals(CallServer.HEIGHT, renderer.getFrameHeight());
		assertTrue(server.commands().contains("LOOKUP " + Host.HOUSE));
		assertTrue(server.commands().contains("MONITOR " + Host.HOUSE));
		Host.until(() -> countdown.getText().toString().startsWith("00:14"));
		Host.until(a::isFinishing);

		// a second session on the same client counts down from 15 again
		monitor.startMedia(server.getUrl(), Host.HOUSE);
		Host.until(() -> countdown.getText().toString().startsWith("00:15"));
		Host.until(() -> countdown.getText().toString().startsWith("00:14"));
	}

	@Test
	public void aRemoteCloseClosesTheScreen() throws Exception {
		CommonUtils.setHouseNo(app, new String[] { Host.HOUSE + ",0" });
		MonitorActivity a = open();
		// With the server's default frame count, the session is closed from the server side and
		// the screen finishes.
		Host.until(a::isFinishing);
		assertTrue(server.commands().contains("MONITOR " + Host.HOUSE));
	}

	@Test
	public void withoutAHouseNothingIsMonitored() throws Exception {
		MonitorActivity a = open();
		// Without a stored house, the screen only shows a toast. Half a second later the server
		// has still received nothing and the screen is still open.
		assertEquals("未指定监视设备", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		assertTrue(server.commands().isEmpty());
		assertTrue(!a.isFinishing());
	}

	@Test
	public void anUnreachableServerClosesTheScreen() throws Exception {
		// Stopping the server first makes the connection fail, which must also finish the screen.
		server.stop();
		CommonUtils.setHouseNo(app, new String[] { Host.HOUSE + ",0" });
		Host.until(open()::isFinishing);
	}
}
