/*
 * Shows an incoming call. onCreate wires four buttons to this activity and creates a TalkClient,
 * which calls back through ICallView for the video area, a remote hang-up, answering and the
 * unlock result. Button presses are passed on to the TalkClient, and onDestroy disposes of it.
 */
package com.welbefen.call;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.call.api.ICallView;
import com.welbefen.call.api.TalkClient;

/**
 * The incoming call screen, opened by the CALLING intent that the keep-alive service launches.
 */
public class CallingActivity extends Activity implements ICallView, View.OnClickListener {
	private TalkClient talkClient;
	private TextView unlockResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calling);
		unlockResult = (TextView) findViewById(R.id.tv_unlock_result);
		// One listener serves all four buttons; onClick tells them apart by view id.
		for (int id : new int[] { R.id.btn_answer, R.id.btn_unlock, R.id.btn_speaker, R.id.btn_hangup }) {
			findViewById(id).setOnClickListener(this);
		}
		// Created after setContentView, so getVideoLayout can find the video area even if the
		// client asks for it at once.
		talkClient = new TalkClient(this, this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_answer) {
			// The answer button is disabled before the client answers, so a second press cannot
			// answer twice.
			onAnswer();
			talkClient.answer();
		} else if (id == R.id.btn_unlock) {
			talkClient.unlock();
		} else if (id == R.id.btn_speaker) {
			// Reads the client's current speaker state and sets the opposite, so each press
			// toggles it.
			talkClient.setSpeaker(!talkClient.speakerEnabled());
		} else if (id == R.id.btn_hangup) {
			talkClient.cancel();
		}
	}

	@Override
	public RelativeLayout getVideoLayout() {
		return (RelativeLayout) findViewById(R.id.rlyt_video_area);
	}

	@Override
	public void onRemoteCancel() {
		// The far end ended the call, so the screen closes; onDestroy then disposes of the client.
		finish();
	}

	@Override
	public void onAnswer() {
		findViewById(R.id.btn_answer).setEnabled(false);
	}

	@Override
	public void onUnlockCallback(boolean success) {
		unlockResult.setText(success ? R.string.unlock_success : R.string.unlock_failed);
	}

	@Override
	protected void onDestroy() {
		talkClient.dispose();
		super.onDestroy();
	}
}
