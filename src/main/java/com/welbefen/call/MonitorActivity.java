/*
 * Shows the door station's video in one RelativeLayout built in code, which MonitorClient reaches
 * through IMonitorView. The client starts media at once, using the debug server and house number
 * that CommonUtils reads. A remote cancel closes the screen, and onDestroy stops the video.
 */
package com.welbefen.call;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.welbefen.call.api.IMonitorView;
import com.welbefen.call.api.MonitorClient;
import com.welbefen.call.utlis.CommonUtils;

/**
 * The door monitor screen: the video of the stored house's door station for 15 seconds.
 */
public class MonitorActivity extends Activity implements IMonitorView {
	private RelativeLayout videoArea;
	private MonitorClient monitorClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoArea = new RelativeLayout(this);
		setContentView(videoArea);
		monitorClient = new MonitorClient(this, this);
		monitorClient.startMedia(CommonUtils.getDebugServer(this), CommonUtils.getHouseNo(this));
	}

	@Override
	public RelativeLayout getVideoLayout() {
		return videoArea;
	}

	@Override
	public void onRemoteCancel() {
		finish();
	}

	@Override
	protected void onDestroy() {
		monitorClient.StopVideo();
		super.onDestroy();
	}
}
