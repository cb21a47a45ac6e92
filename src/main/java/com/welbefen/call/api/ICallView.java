/*
 * Lets TalkClient place video in the screen and report a remote hang-up, answering and the unlock
 * result.
 */
package com.welbefen.call.api;

import android.widget.RelativeLayout;

/**
 * The incoming call screen that TalkClient drives.
 */
public interface ICallView {
	RelativeLayout getVideoLayout();

	void onRemoteCancel();

	void onAnswer();

	void onUnlockCallback(boolean success);
}
