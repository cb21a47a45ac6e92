/*
 * Shows a monitoring video stream inside a layout supplied by the caller; on construction the
 * layout's children are replaced with a GL surface, a waiting image and a countdown label.
 * startMedia starts the shared FfmpegTest decoder, points its output at yuvRcvHandlerSet and opens
 * a MonitorConnect thread whose callbacks drive the rest. onGetVideo schedules the one-second
 * countdown task that startMedia built, so startMedia must run first. After 15 seconds, or when
 * the remote side closes, StopVideo ends the session and the view is told through onRemoteCancel.
 */
package com.welbefen.call.api;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.call.internal.MonitorConnect;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.ffmpeg.GLFrameSurface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorClient implements MonitorConnect.Callback {
	private static final String TAG = "MonitorClient";
	private GLFrameRenderer mGLFRenderer;
	private MonitorConnect tcpClient;
	private ImageView img;
	private TextView timer_txt;
	private Activity context;
	private IMonitorView view;
	/**
	 * Format for the countdown label; %1$s receives the two-digit seconds text.
	 */
	private String timeRemaining = "00:%1$s  ";
	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Seconds elapsed since the countdown started; startMedia resets it and only the UI thread
	 * changes it.
	 */
	private int time;

	public MonitorClient(Activity context, IMonitorView view) {
		this.context = context;
		this.view = view;
		initVideo(view.getVideoLayout());
	}

	/**
	 * Every child view is rebuilt because the layout is cleared first. The GL surface gets id 1 so
	 * the timer label can align to its bottom-right corner, and the waiting image is a 100 dp
	 * square centred in the layout.
	 */
	void initVideo(RelativeLayout rlyt_video_area) {

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		GLFrameSurface mGLSurface = null;
		if (null == mGLSurface) {
			rlyt_video_area.removeAllViews();

			mGLSurface = new GLFrameSurface(context);
			mGLSurface.setEGLContextClientVersion(2);
			mGLSurface.setId(1);
			rlyt_video_area.addView(mGLSurface);
			img = new ImageView(context);
			float width_px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 100, dm);
			loadimageFromAssets(img, "call_wait.png");
			RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imgLayoutParams.width = (int) width_px;
			imgLayoutParams.height = (int) width_px;
			rlyt_video_area.addView(img, imgLayoutParams);
			RelativeLayout.LayoutParams timerLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			timerLayoutParams
					.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
			timerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
					1);
			timer_txt = new TextView(context);
			timer_txt.setTextColor(Color.WHITE);
			timer_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			rlyt_video_area.addView(timer_txt, timerLayoutParams);
		}
		// Height follows the display width with integer division, e.g. a 1080-pixel-wide screen
		// gives 1080 * 288 / 352 = 883 pixels.
		int mW = dm.widthPixels;
		// keep the 352x288 frame aspect ratio
		int mH = mW * 288 / 352;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				mW, mH);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The renderer is created with the surface's target size and attached before the surface
		// gets its layout parameters.
		if (null == mGLFRenderer) {
			mGLFRenderer = new GLFrameRenderer(null, mGLSurface, mW, mH);
			mGLSurface.setRenderer(mGLFRenderer);
			mGLSurface.setLayoutParams(layoutParams);
		}

	}

	/**
	 * Receives decoder output on the thread that built this client. Type 0 hides the waiting image
	 * when the first frame arrives and passes arg1 and arg2 to the renderer; type 1 draws the
	 * planes FfmpegTest holds statically. A zero arg1 leaves the renderer untouched.
	 */
	public Handler yuvRcvHandlerSet = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgType = msg.what;
			if (msgType == 0) {
				if (img.getVisibility() == View.VISIBLE)
					img.setVisibility(View.GONE);
				if (msg.arg1 != 0) {
					mGLFRenderer.update(msg.arg1, msg.arg2);
				}
			} else if (msgType == 1) {
				if (msg.arg1 != 0) {
					mGLFRenderer.update(FfmpegTest.yData, FfmpegTest.uData,
							FfmpegTest.vData, msg.arg1, msg.arg2);
				}
			}
		}
	};

	

	/**
	 * If the asset cannot be opened, the error is only printed and the image stays empty; the
	 * stream is closed once the drawable is decoded.
	 */
	void loadimageFromAssets(ImageView mImage, String uri) {

		try {
			InputStream open = mImage.getContext().getAssets().open(uri);
			Drawable d = Drawable.createFromStream(open, null);
			open.close();
			mImage.setImageDrawable(d);

		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	public void startMedia(String url, String houseNo) {
		// A null or empty houseNo only shows a toast; nothing is started and no countdown task is
		// built.
		if (null == houseNo || "".equals(houseNo)) {
			Toast.makeText(context, "未指定监视设备", Toast.LENGTH_LONG).show();
		} else {
			// The servlet path is appended once, so a URL that already ends with it is used
			// unchanged.
			if (!url.endsWith("/proxyserver/ProxyServlet"))
				url = url + "/proxyserver/ProxyServlet";
			Log.e(TAG, "startMedia()");
			FfmpegTest.h264DecodeInit();
			FfmpegTest.yuvSendHandlerSet(yuvRcvHandlerSet);
			FfmpegTest.setDecodeStart(true);
			// Only one connection is kept: an earlier one is aborted before the new thread starts.
			if (tcpClient != null) {
				tcpClient.Abort();
				tcpClient = null;
			}
			tcpClient = new MonitorConnect(url, houseNo);
			// As a daemon thread it never keeps the process alive; its results come back through
			// onClose and onGetVideo.
			tcpClient.setDaemon(true);
			tcpClient.setCallback(this);
			tcpClient.start();
			time = 0;
			// The task is only built here; onGetVideo schedules it. Each tick hops to the UI
			// thread because it writes to views.
			timerTask = new TimerTask() {

				@Override
				public void run() {
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							time++;
							// Ticks 1 to 15 show 115 - time with the leading digit cut off, e.g.
							// tick 1 gives 114 -> "14" and tick 15 gives 100 -> "00"; tick 16 ends
							// the session instead.
							if(time >= 16){
								StopVideo();
								view.onRemoteCancel();
							}else{
							// two-digit countdown from 15 seconds
							timer_txt.setText(String.format(timeRemaining, (String
									.valueOf(115 - time))
									.substring(1)));
							}
						}
					});
				}
			};
		}
	}

	/**
	 * Drops queued type-1 frame messages on both handlers, stops decoding and the connection, then
	 * stops the countdown. Every step checks for null or only cancels, so a repeated call does
	 * nothing more.
	 */
	public void StopVideo() {
		if (yuvRcvHandlerSet != null) {
			yuvRcvHandlerSet
					.removeMessages(1);
		}
		if (FfmpegTest.tcpRcvHandler != null) {
			FfmpegTest.tcpRcvHandler
					.removeMessages(1);
		}
		FfmpegTest.setDecodeStart(false);
		if (tcpClient != null) {
			tcpClient.Abort();
			tcpClient = null;
		}
		Log.d(TAG, "stopStopVideo");
		if (timerTask != null)
			timerTask.cancel();
		if (timer != null)
			timer.cancel();
	}

	/**
	 * The close code is ignored: any close stops everything and notifies the view, on the UI
	 * thread because views are touched.
	 */
	@Override
	public void onClose(int code) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				StopVideo();
				view.onRemoteCancel();
			}
		});

	}

	/**
	 * Shows 15, then schedules the task from startMedia to tick every second after a one-second
	 * delay. A TimerTask can be scheduled only once, so each call needs a fresh startMedia before
	 * it.
	 */
	@Override
	public void onGetVideo() {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			
					timer_txt
							.setText(String.format(timeRemaining, 15));
				
				timer = new Timer(true);
				timer.schedule(timerTask, 1000, 1000);
			}
		});
	}

}
