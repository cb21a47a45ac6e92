/*
 * Drives KeepAliveService against a local CallServer. It checks registering after a push and
 * passing call, unlock and cancel through broadcasts. It also checks looking up the address when
 * none is given, refusing to connect without a house or during a call, and the long-loop alarm
 * that pings or stops a disabled service. A receiver registered in setUp records every
 * called.unlock, called.cancel and SENDCMD broadcast into heard, and tests search it by action.
 * Service starts are only queued by the app, so Host.startService or a controller must run them.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.service.StaticAlarm;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.call.utlis.SharedFileUtils;
import com.welbefen.stub.CallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The keep-alive link against the call-server stand-in, and the pings. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper as broadcasts arrive; only the ping test clears it between steps.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private CallServer server;

	@Before
	public void setUp() throws Exception {
		server = new CallServer();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter("called.unlock", "called.cancel", KeepAliveService.SENDCMD));
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter f = new IntentFilter();
		for (String a : actions) {
			f.addAction(a);
		}
		return f;
	}

	/**
	 * Returns the first intent heard with this action, or null if none has come yet, so waits poll
	 * it until it is non-null.
	 */
	private Intent heard(String action) {
		for (Intent i : heard) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Makes the activity manager report KeepAliveService as running. The tests that expect a ping
	 * or a kept link call this first.
	 */
	private void keepAliveRuns() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, KeepAliveService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	@Test
	public void linkRunsFromPushToCallAndHangUp() throws Exception {
		// After ringing, the house is stored, and the CALLING intent carries the loopback host,
		// both ports and SSRC 1000.
		Intent calling = Host.ring(server);
		assertEquals(Host.HOUSE, CommonUtils.getHouseNo(app));
		// The service answers the server's ring with CALL_REPLY.
		Host.until(() -> server.commands().contains("CALL_REPLY"));
		assertEquals("com.welbefen.call.action.CALLING", calling.getAction());
		assertEquals("127.0.0.1", calling.getStringExtra("HOST_IP"));
		assertEquals(server.getTcpPort(), calling.getIntExtra("PORT", 0));
		assertEquals(server.getUdpPort(), calling.getIntExtra("UDP_PORT", 0));
		assertEquals(1000, calling.getIntExtra("ssrc", 0));
		assertTrue(CommonUtils.getCallIn(app));

		// An unlock command sent over SENDCMD reaches the server and comes back as a called.unlock
		// broadcast with status 1.
		app.sendBroadcast(new Intent(KeepAliveService.SENDCMD).putExtra("cmd", Constants.OUTGO_UNLOCK));
		Host.until(() -> heard("called.unlock") != null);
		assertTrue(server.commands().contains("UNLOCK"));
		assertEquals(1, heard("called.unlock").getIntExtra("status", 0));

		keepAliveRuns();
		// With the service reported as running, the user-present broadcast causes a PING.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.until(() -> server.commands().contains("PING"));

		// A remote hang-up is announced as called.cancel and clears isCallIn in the shared file.
		server.hangUp(Host.HOUSE);
		Host.until(() -> heard("called.cancel") != null);
		assertTrue(new SharedFileUtils(app).getBoolean("isCallIn") == false);
	}

	@Test
	public void withoutAnAddressTheProxyServletIsAskedAndStopEndsTheService() throws Exception {
		// Without an address, connectServer makes the service ask the configured URL first, which
		// shows up as LOOKUP before REGISTER.
		CommonUtils.setDebugMode(app, false, server.getUrl());
		KeepAliveService.connectServer(app, Host.HOUSE);
		ServiceController<KeepAliveService> service = Host.startService();
		Host.until(() -> server.commands().contains("REGISTER " + Host.HOUSE));
		assertTrue(server.commands().contains("LOOKUP " + Host.HOUSE));

		KeepAliveService.actionStopRequestServer(app);
		// The stop request is queued as a new start command and delivered with start id 2 to the
		// same controller. After it, the service stops itself and announces called.cancel.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Host.until(() -> shadowOf(service.get()).isStoppedBySelf());
		Host.until(() -> heard("called.cancel") != null);
	}

	@Test
	public void withoutAStoredHouseNothingIsSent() throws Exception {
		// A null house starts no service at all.
		KeepAliveService.connectServer(app, null);
		assertNull(shadowOf(app).getNextStartedService());

		// An address is given but no house is stored, so the link logs the null cursor and the
		// server receives nothing.
		KeepAliveService.actionStartRequestServer(app, "127.0.0.1," + server.getTcpPort() + ",1");
		Host.startService();
		Host.until(() -> ShadowLog.getLogsForTag("TCPConnection").stream()
				.anyMatch(l -> l.msg.startsWith("null == cursor")));
		assertTrue(server.commands().isEmpty());
	}

	@Test
	public void aBusyCallKeepsTheLink() {
		// The stored house differs from the one requested. With the service running and a call in
		// progress, the request starts nothing and the stored house is kept.
		CommonUtils.setHouseNo(app, new String[] { Host.HOUSE + ",0" });
		keepAliveRuns();
		new SharedFileUtils(app).putBoolean("isCallIn", true);
		KeepAliveService.connectServer(app, "210987654321");
		assertEquals(Host.HOUSE, CommonUtils.getHouseNo(app));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theLoopAlarmPingsAtMostEveryFiveMinutes() throws Exception {
		keepAliveRuns();
		// The first alarm sends OUTGO_PING over SENDCMD and stores lastPingTime.
		app.sendBroadcast(new Intent(Constants.ACTION_ALARM_LONGLOOP));
		Host.until(() -> heard(KeepAliveService.SENDCMD) != null);
		assertTrue(Arrays.equals(Constants.OUTGO_PING, heard(KeepAliveService.SENDCMD).getByteArrayExtra("cmd")));
		long last = new SharedFileUtils(app).getLong("lastPingTime");
		assertTrue(last > 0);

		heard.clear();
		app.sendBroadcast(new Intent(Constants.ACTION_ALARM_LONGLOOP));
		// A condition that is already true idles the looper once, which is enough for the second
		// alarm to be handled. That alarm sends nothing and leaves lastPingTime unchanged.
		Host.until(() -> true);
		assertNull(heard(KeepAliveService.SENDCMD));
		assertEquals(last, new SharedFileUtils(app).getLong("lastPingTime"));
	}

	@Test
	public void theLoopAlarmStopsADisabledService() throws Exception {
		// With the service disabled in the settings, the alarm queues a start of
		// ACTION_STOP_REQUEST_SERVER.
		CommonUtils.setDebugMode(app, true, false, server.getUrl());
		CommonUtils.setDisableService(app, true);
		app.sendBroadcast(new Intent(Constants.ACTION_ALARM_LONGLOOP));
		Host.until(() -> true);
		assertEquals(KeepAliveService.ACTION_STOP_REQUEST_SERVER, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void theRepeatingAlarmIsSetAndCancelled() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Schedules a repeating alarm with a 15000 ms interval; cancelling it leaves no alarm
		// scheduled.
		new StaticAlarm().SetLongLoopAlarm(app, 15000);
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
		assertEquals(15000, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());
		new StaticAlarm().CancelLongLoopAlarm(app);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}
}
