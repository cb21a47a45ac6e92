/*
 * Plays the host side for tests: it waits on the main looper for a condition, starts the service
 * the app asked for, and drives a full ring from push message to CALLING intent. Robolectric
 * records service and activity starts without running them, so ring pulls the queued service and
 * activity out of the application shadow. Callers then build the screen themselves from the
 * returned intent.
 */
package com.welbefen.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welbefen.call.service.KeepAliveService;
import com.welbefen.stub.CallServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The host's part under Robolectric: it starts what the app asks for and waits for the app. */
public class Host {
	public static final String HOUSE = "123456789012";

	/** Runs the main looper until the condition holds, for up to 20 s. */
	public static void until(Supplier<Boolean> condition) throws InterruptedException {
		// The deadline is wall-clock time, because the server and the app's network threads run
		// outside the looper. Each round idles 20 ms of looper time, checks the condition, then
		// sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.get()) {
				return;
			}
			// Fails the test instead of looping forever; the condition has already been checked
			// once more in this round.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the service the app last asked for. */
	public static ServiceController<KeepAliveService> startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds the service from the intent the app queued and delivers one start command with
		// start id 1.
		return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers the push message for HOUSE, starts the link and lets the server ring: the CALLING intent. */
	public static Intent ring(CallServer server) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		KeepAliveService.handlePushMsg(app, "Calling", "{\"targetHouseNo\":\"" + HOUSE + "\",\"address\":\"127.0.0.1,"
				+ server.getTcpPort() + "," + server.getUdpPort() + "\"}");
		startService();
		// The server can ring only after the service has registered the house.
		until(() -> server.commands().contains("REGISTER " + HOUSE));
		server.ring(HOUSE);
		// A one-element array lets the lambda keep the intent it polled, because a captured local
		// must be effectively final.
		Intent[] calling = new Intent[1];
		until(() -> (calling[0] = shadowOf(app).getNextStartedActivity()) != null);
		return calling[0];
	}
}
