/*
 * Drives ActivityNFCPay under Robolectric and checks four things: the pay state it saves through
 * NfcStateHelper, the success dialog raised by its showDialogAction broadcast, the seed-download
 * tips, and the jump to IdentityVerifyActivity. Each test first shapes what the screen reads (HCE
 * feature, network, bound cards, session info, shared preferences) and only then opens a fresh
 * screen. The expected state changes with those inputs, so the order matters. Bound cards and
 * BasicActivity.sessionInfo are static and outlive one test, so tearDown resets both after every
 * test.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chinaums.pppay.nfc.NfcStateHelper;
import com.chinaums.pppay.util.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The NFC pay screen. */
@RunWith(RobolectricTestRunner.class)
public class NfcPayTest {
	/**
	 * The same application backs the package-manager and connectivity shadows, the broadcasts and
	 * the preferences, so configuring it here is what each new screen sees.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Without this, the card added in aBoundCardWithNfcOffAsksToOpenNfc or the session set in
		// the seed test would change what screens in later tests show.
		Common.getAllBindCardInfo(app).clear();
		BasicActivity.sessionInfo = null;
	}

	/**
	 * Runs the full create, start and resume setup, so receivers and views exist on return; a null
	 * intent opens the screen with no extras.
	 */
	private ActivityNFCPay open(Intent intent) {
		return Robolectric.buildActivity(ActivityNFCPay.class, intent).setup().get();
	}

	/**
	 * The expected saved states show that declaring this feature changes the value the screen
	 * records: 18 becomes 20 offline, and 19 is saved online.
	 */
	private void hce() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
	}

	/**
	 * A null active network makes the screen's connectivity check see the device as offline.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void theScreenSavesItsTargetAndShowsTheSuccessDialog() {
		ActivityNFCPay a = open(null);
		// With default features and a network, opening the screen saves 17.
		assertEquals(17, NfcStateHelper.getNfcState(app));

		// setPackage keeps the broadcast inside this app so the screen's receiver gets it. Idling
		// the main looper delivers it and lets the dialog show before the test reads it.
		app.sendBroadcast(new Intent(ActivityNFCPay.showDialogAction).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.pay_success_dialog_title),
				((TextView) dialog.findViewById(R.id.toast_dialog_content_textview)).getText().toString());
		// Cancelling the dialog must both finish the screen and overwrite the saved 17 with 16;
		// the looper is idled so the cancel listener runs first.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(16, NfcStateHelper.getNfcState(app));
	}

	@Test
	public void aScreenRecreatedUnderTheDialogShowsItsOwn() {
		// The controller is kept rather than the activity, so the same screen can be recreated
		// below.
		ActivityController<ActivityNFCPay> screen = Robolectric.buildActivity(ActivityNFCPay.class).setup();
		Intent success = new Intent(ActivityNFCPay.showDialogAction).setPackage(app.getPackageName());
		app.sendBroadcast(success);
		ShadowLooper.idleMainLooper();
		Dialog old = ShadowDialog.getLatestDialog();
		// Recreation must dismiss the old instance's dialog. The second broadcast must then reach
		// the new instance's receiver and not a leftover one from the old instance.
		screen.recreate();
		assertFalse(old.isShowing());
		app.sendBroadcast(success);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's context wraps the activity, so its base context identifies which instance
		// built the dialog.
		assertEquals(screen.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
	}

	@Test
	public void theTargetFollowsHceAndTheNetwork() {
		// Offline without HCE saves 18, and offline with HCE saves 20, so both inputs select the
		// value.
		offline();
		open(null);
		assertEquals(18, NfcStateHelper.getNfcState(app));
		hce();
		open(null);
		assertEquals(20, NfcStateHelper.getNfcState(app));
	}

	@Test
	public void anHceOnlineTargetIs19AndReportPayStateSaves16() {
		hce();
		open(null);
		assertEquals(19, NfcStateHelper.getNfcState(app));
		// reportPayState is static and needs no screen instance; it replaces the 19 with 16.
		ActivityNFCPay.reportPayState();
		assertEquals(16, NfcStateHelper.getNfcState(app));
	}

	@Test
	public void aBoundCardWithNfcOffAsksToOpenNfc() {
		hce();
		// NFC hardware and the feature are both declared, but the adapter is never turned on. With
		// HCE and a bound card present, the screen prompts to open NFC instead of paying.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Common.getAllBindCardInfo(app).add("6222000011112222");
		ActivityNFCPay a = open(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.offline_nfc_prompt), shadowOf(prompt).getMessage().toString());
		// The positive button runs on the looper. The screen must still finish afterwards when
		// onCancel is called with a null dialog.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		a.onCancel(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theSeedTipsFollowTheSeedAndTheSession() {
		ActivityNFCPay a = open(null);
		// With no session info, both the download container and its tip stay invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.download_seed_container).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_tips_download_seed).getVisibility());

		BasicActivity.sessionInfo = new BasicActivity.SessionInfo();
		// unSuportOffline set to "0" is what makes the download container visible with the
		// text_nfc_pay_01 tip.
		BasicActivity.sessionInfo.unSuportOffline = "0";
		a = open(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_seed_container).getVisibility());
		assertEquals(a.getString(R.string.text_nfc_pay_01),
				((TextView) a.findViewById(R.id.tv_tips_download_seed)).getText().toString());

		// commit writes synchronously, so the next screen reads the flag. Once the seed is marked
		// downloaded, the container hides again and the tip switches to the downloaded text.
		app.getSharedPreferences(NfcStateHelper.PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(NfcStateHelper.KEY_SEED_DOWNLOADED, true).commit();
		a = open(null);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.download_seed_container).getVisibility());
		assertEquals(a.getString(R.string.tips_nfc_has_downloaded),
				((TextView) a.findViewById(R.id.tv_tips_download_seed)).getText().toString());
	}

	@Test
	public void downloadSeedOpensIdentityVerifyAndBackCloses() {
		// The merchantUserId extra must be passed through unchanged to the verification screen.
		ActivityNFCPay a = open(new Intent(app, ActivityNFCPay.class).putExtra("merchantUserId", "m42"));
		a.findViewById(R.id.tv_download_seed).performClick();
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(IdentityVerifyActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals("m42", verify.getStringExtra("merchantUserId"));
		// The verification intent carries MODE 256 and names this screen in pageFrom. Built from
		// that intent, the verification screen must stay open.
		assertEquals(256, verify.getIntExtra("MODE", 0));
		assertEquals("ActivityNFCPay", verify.getStringExtra("pageFrom"));
		assertFalse(Robolectric.buildActivity(IdentityVerifyActivity.class, verify).setup().get().isFinishing());

		// a touch on the back button's word reaches iv_back
		View back = a.findViewById(R.id.iv_back);
		// The tap is aimed at the centre of iv_back in window coordinates and sent through the
		// decor view, so it passes real hit-testing instead of calling performClick.
		int[] at = new int[2];
		back.getLocationInWindow(at);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				at[0] + back.getWidth() / 2f, at[1] + back.getHeight() / 2f, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(down);
		assertTrue(back.isPressed());
		// Reusing the event as ACTION_UP completes the tap; the click is handled on the looper,
		// after which the screen is finishing.
		down.setAction(MotionEvent.ACTION_UP);
		a.getWindow().getDecorView().dispatchTouchEvent(down);
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}
}
