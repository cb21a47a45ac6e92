/*
 * Rings the app through Host, builds CallingActivity from the resulting intent, and follows a call
 * through its TalkClient against a local CallServer. The call covers the ringtone, the video
 * frames received, answering, the speaker toggle, unlocking and hanging up. Private fields of the
 * activity and client are read with ReflectionHelpers, so renaming talkClient, mp, mGLFRenderer,
 * img or mediaEngine breaks these tests. Each test gets a fresh server, which tearDown stops.
 * open() must run before engine(), because open() sets talk.
 */
package com.welbefen.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.welbefen.call.api.TalkClient;
import com.welbefen.call.internal.MediaEngine;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.stub.CallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The incoming call screen, opened from the CALLING intent of the keep-alive link. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CallServer server;
	/**
	 * Kept so a test can destroy the screen once it has finished, which is what lets the end-call
	 * path run.
	 */
	private ActivityController<CallingActivity> screen;
	private TalkClient talk;

	@Before
	public void setUp() throws Exception {
		server = new CallServer();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Also checks that the CALLING intent resolves to CallingActivity through the manifest, not
	 * just that the activity can be built from it.
	 */
	private CallingActivity open() throws Exception {
		Intent calling = Host.ring(server);
		String name = app.getPackageManager().resolveActivity(calling, 0).activityInfo.name;
		assertEquals(CallingActivity.class.getName(), name);
		screen = Robolectric.buildActivity(CallingActivity.class, calling).setup();
		talk = ReflectionHelpers.getField(screen.get(), "talkClient");
		return screen.get();
	}

	private MediaEngine engine() {
		return ReflectionHelpers.getField(talk, "mediaEngine");
	}

	/**
	 * Searches every broadcast the app sent for a SENDCMD carrying exactly the end-call command
	 * bytes.
	 */
	private boolean sentEndCall() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (KeepAliveService.SENDCMD.equals(i.getAction())
					&& Arrays.equals(Constants.OUTGO_ENDCALL, i.getByteArrayExtra("cmd"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void callRunsFromRingToClosedScreen() throws Exception {
		CallingActivity a = open();
		// The ringtone is already playing before anything is answered.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(talk, "mp")).isPlaying());
		GLFrameRenderer renderer = ReflectionHelpers.getField(talk, "mGLFRenderer");
		Host.until(() -> renderer.getFrames() > 0);
		assertEquals(CallServer.WIDTH, renderer.getFrameWidth());
		assertEquals(CallServer.HEIGHT, renderer.getFrameHeight());
		// The first plane has one entry per pixel, so its length equals width times height; a 4x2
		// frame, for example, would give 8.
		assertEquals(CallServer.WIDTH * CallServer.HEIGHT, renderer.getPlanes()[0].length);
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(talk, "img")).getVisibility());
		// Video is requested for the house as soon as the screen rings, before any answer.
		assertTrue(server.commands().contains("VIDEO " + Host.HOUSE));

		// Answering sends SETUP. The media engine then targets the loopback host, uses the
		// server's UDP port for both audio directions, and takes the SSRC 1000 that the call
		// carried.
		a.findViewById(R.id.btn_answer).performClick();
		Host.until(() -> server.commands().contains("SETUP"));
		assertTrue(engine().isRunning());
		assertEquals("127.0.0.1", engine().getRemoteIp());
		assertEquals(server.getUdpPort(), engine().getAudioRxPort());
		assertEquals(server.getUdpPort(), engine().getAudioTxPort());
		assertEquals(1000, engine().getLocalSSRC());
		// The speaker starts enabled, and one click turns it off.
		assertTrue(talk.speakerEnabled());
		a.findViewById(R.id.btn_speaker).performClick();
		assertFalse(talk.speakerEnabled());

		a.findViewById(R.id.btn_unlock).performClick();
		TextView result = a.findViewById(R.id.tv_unlock_result);
		// The unlock result is set asynchronously, so the test waits for the success string
		// instead of asserting at once.
		Host.until(() -> a.getString(R.string.unlock_success).equals(result.getText().toString()));
		assertTrue(server.commands().contains("UNLOCK"));

		a.findViewById(R.id.btn_hangup).performClick();
		Host.until(a::isFinishing);
		// The wait for ENDCALL comes only after destroy().
		screen.destroy();
		Host.until(() -> server.commands().contains("ENDCALL"));
	}

	@Test
	public void aRemoteHangUpClosesTheScreenWithoutEndCall() throws Exception {
		CallingActivity a = open();
		// When the server ends the call, the screen closes on its own, and sentEndCall must find
		// no end-call command sent back.
		server.hangUp(Host.HOUSE);
		Host.until(a::isFinishing);
		screen.destroy();
		assertFalse(sentEndCall());
	}

	@Test
	public void aCallingIntentWithoutTheServerStillRings() throws Exception {
		// Gives the shadow MediaPlayer a 500 ms clip with no preparation delay for any source, so
		// the ringtone can start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Marks a call as incoming, so a bare CALLING intent with no host, port or SSRC extras
		// still rings.
		CommonUtils.setCallIn(app, true);
		screen = Robolectric.buildActivity(CallingActivity.class, new Intent("com.welbefen.call.action.CALLING")).setup();
		talk = ReflectionHelpers.getField(screen.get(), "talkClient");
		assertFalse(screen.get().isFinishing());
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(talk, "mp")).isPlaying());
		screen.destroy();
	}

	@Test
	public void unlockBeforeAnswerAnswersFirst() throws Exception {
		CallingActivity a = open();
		a.findViewById(R.id.btn_unlock).performClick();
		Host.until(() -> server.commands().contains("UNLOCK"));
		List<String> commands = server.commands();
		// Unlocking an unanswered call must send SETUP before UNLOCK, and must leave the answer
		// button disabled.
		assertTrue(commands.indexOf("SETUP") >= 0 && commands.indexOf("SETUP") < commands.indexOf("UNLOCK"));
		assertFalse(a.findViewById(R.id.btn_answer).isEnabled());
		assertTrue(engine().isRunning());
	}

	@Test
	public void theAutoTestModeAnswersByItselfAndRecordsHistory() throws Exception {
		// In auto-test mode, opening the screen alone answers the call and writes exactly one
		// history row.
		CommonUtils.setAutoTestMode(app);
		open();
		Host.until(() -> server.commands().contains("SETUP"));
		assertTrue(engine().isRunning());
		assertEquals(1, CommonUtils.getAutoTestHistoryList(app, 1).getCount());
	}
}
