/*
 * Runs one scripted session through the app against local servers and prints what each screen ends
 * up showing. The call is rung, answered, unlocked and hung up; a monitor session is left to close
 * by itself; the NFC pay screen's saved state and tips are read; and a guest code is requested.
 * Every step waits with Host.until on a visible effect before the next step starts, so the printed
 * lines follow the app's real order. Only Host's timeout can fail the run. Both servers are
 * stopped by hand because the class has no tearDown.
 */
package com.welbefen.call;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.chinaums.pppay.ActivityNFCPay;
import com.welbefen.call.api.MonitorClient;
import com.welbefen.call.api.TalkClient;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.opendoor.data.api.AjbInterface;
import com.welbefen.opendoor.data.bean.GuestCodeRsp;
import com.welbefen.stub.CallServer;
import com.welbefen.stub.OpenDoorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric with the stand-ins and plays only the host's part, printing
 * what the screens show: mvn -q test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
	/**
	 * The prefix lets the run's lines be picked out of the test output.
	 */
	private static void print(String what) {
		System.out.println("[run] " + what);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CallServer server = new CallServer();
		OpenDoorServer openDoor = new OpenDoorServer();

		// The returned intent is what the app started; the screen is built from it by hand.
		Intent calling = Host.ring(server);
		print("push 'Calling' for house " + Host.HOUSE + " -> the app launches " + calling.getAction() + " "
				+ calling.getExtras());
		ActivityController<CallingActivity> call = Robolectric.buildActivity(CallingActivity.class, calling).setup();
		TalkClient talk = ReflectionHelpers.getField(call.get(), "talkClient");
		GLFrameRenderer renderer = ReflectionHelpers.getField(talk, "mGLFRenderer");
		// Waits for a decoded frame before printing its size.
		Host.until(() -> renderer.getFrames() > 0);
		print("call screen: video " + renderer.getFrameWidth() + "x" + renderer.getFrameHeight());
		call.get().findViewById(R.id.btn_answer).performClick();
		print("answer -> " + ReflectionHelpers.getField(talk, "mediaEngine"));
		call.get().findViewById(R.id.btn_unlock).performClick();
		TextView unlock = call.get().findViewById(R.id.tv_unlock_result);
		// Any text counts, so the printed line shows whichever result the screen reached.
		Host.until(() -> unlock.length() > 0);
		print("unlock -> the screen shows '" + unlock.getText() + "'");
		call.get().findViewById(R.id.btn_hangup).performClick();
		Host.until(call.get()::isFinishing);
		call.destroy();
		// ENDCALL is awaited after destroy, so the printed command list includes it.
		Host.until(() -> server.commands().contains("ENDCALL"));
		print("hang up -> the screen closes; the call server got " + server.commands());

		// Stores the call server's URL in the settings, so the monitor screen built next reaches
		// that server.
		CommonUtils.setDebugMode(app, false, server.getUrl());
		MonitorActivity monitorScreen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
		MonitorClient monitor = ReflectionHelpers.getField(monitorScreen, "monitorClient");
		GLFrameRenderer monitorRenderer = ReflectionHelpers.getField(monitor, "mGLFRenderer");
		TextView countdown = ReflectionHelpers.getField(monitor, "timer_txt");
		Host.until(() -> countdown.length() > 0);
		print("monitor screen: video " + monitorRenderer.getFrameWidth() + "x" + monitorRenderer.getFrameHeight()
				+ ", countdown '" + countdown.getText() + "'");
		// No button is pressed; the screen must finish when the monitor session ends.
		Host.until(monitorScreen::isFinishing);
		print("monitor screen closed by the door station after " + monitorRenderer.getFrames() + " frames");

		ActivityNFCPay pay = Robolectric.buildActivity(ActivityNFCPay.class).setup().get();
		TextView tips = pay.findViewById(com.chinaums.pppay.R.id.tv_tips_download_seed);
		print("NFC pay screen: saved pay state " + com.chinaums.pppay.nfc.NfcStateHelper.getNfcState(app)
				+ ", tips '" + tips.getText() + "'");

		// The request is for house HOUSE and a validity of "2" hours. The callback fills the
		// one-element array, and the wait polls it.
		Map<String, String> params = new HashMap<>();
		params.put("houseNo", Host.HOUSE);
		params.put("hours", "2");
		GuestCodeRsp[] guest = new GuestCodeRsp[1];
		AjbInterface.getGuestCode(openDoor.getUrl(), params, rsp -> guest[0] = rsp);
		Host.until(() -> guest[0] != null);
		print("getGuestCode -> status " + guest[0].status + ", code " + guest[0].code + ", msg " + guest[0].msg
				+ ", guest code " + guest[0].data.guestCode + " for house " + guest[0].data.houseNo + ", valid "
				+ guest[0].data.valid);
		server.stop();
		openDoor.stop();
	}
}
