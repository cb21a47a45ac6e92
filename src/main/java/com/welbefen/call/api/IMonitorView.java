/*
 * Lets MonitorClient place its video and close the screen when the far end stops.
 */
package com.welbefen.call.api;

import android.widget.RelativeLayout;

/**
 * The door monitor screen that MonitorClient drives.
 */
public interface IMonitorView {
	RelativeLayout getVideoLayout();

	void onRemoteCancel();
}
