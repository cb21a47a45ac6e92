/*
 * Runs one intercom call inside an activity supplied by the caller. The constructor reads the
 * remote host, ports and SSRC from the launch intent, listens for hang-up and unlock broadcasts
 * and builds the video views; for an incoming call it then starts ringing, decodes the video
 * stream received over TCP and arms a 60-second ring timeout. answer switches to a talk session
 * with a 60-second countdown and starts the voice engine over UDP, and unlock answers first when
 * needed. The shared-preference flags isCallIn and isSetup carry the call state between these
 * steps, and every ending path posts message 500, which stops the keep-alive service and closes
 * the view.
 */
package com.welbefen.call.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.call.internal.MediaEngine;
import com.welbefen.call.service.KeepAliveService;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Compatibility;
import com.welbefen.call.utlis.Constants;
import com.welbefen.call.utlis.LogUtils;
import com.welbefen.call.utlis.SharedFileUtils;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.ffmpeg.GLFrameSurface;
import com.welbefen.ffmpeg.net.TCPClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.webrtcdemo.NativeWebRtcContextRegistry;

@SuppressLint("NewApi")
public class TalkClient {
	private static final String TAG = "TalkClient";
	private Activity context;
	private MediaEngine mediaEngine = null;
	private TCPClient tcpClient = null;
	private TimerTask timerTask = null;
	private Timer timer = null;
	private ImageView img;
	private TextView timer_txt;
	/**
	 * Seconds of the talk countdown, incremented by timerTask on myHandler's thread.
	 */
	private long time = 0;
	private TimerTask CalledTimerTask = null;
	private Timer CalledTimer = null;
	/**
	 * Seconds spent ringing, counted by CalledTimerTask.
	 */
	private long ringTime = 0;
	GLFrameRenderer mGLFRenderer = null;
	private String timeRemaining = "00:%1$s  ";
	private boolean isCallIn;
	/**
	 * When true, dispose skips sending the end-call command; both timeouts and a remote hang-up
	 * set it.
	 */
	public boolean isSendUnlock;
	private SharedFileUtils sfu;
	private HungUpReceiver mHungUpReceiver;
	private String remoteIp;
	private int tcpPort;
	private int udpPort;
	private int ssrc;
	private NativeWebRtcContextRegistry contextRegistry;
	private ICallView view;
	private MediaPlayer mp;
	private static final String LOG_DIR = "AjbDoorBell";

	public TalkClient(Activity context, ICallView view) {
		this.context = context;
		this.view = view;
		Intent intent = context.getIntent();
		// Without extras the address stays null, so startMedia opens no TCP connection, and the
		// ports and SSRC stay 0.
		if (intent.getExtras() != null) {
			remoteIp = intent.getExtras().getString("HOST_IP");
			tcpPort = intent.getExtras().getInt("PORT");
			udpPort = intent.getExtras().getInt("UDP_PORT");
			ssrc = intent.getExtras().getInt("ssrc");
			Log.i(TAG, remoteIp + ":" + tcpPort
					+ " UDP_PORT:" + udpPort + "  SSRC:" + ssrc);
		}
		mHungUpReceiver = new HungUpReceiver();
		IntentFilter filter = new IntentFilter();
		// HungUpReceiver acts only on called.cancel and called.unlock; called.in is received but
		// ignored.
		filter.addAction("called.unlock");
		filter.addAction("called.in");
		filter.addAction("called.cancel");
		context.registerReceiver(mHungUpReceiver, filter);
		mediaEngine = new MediaEngine(context);
		initVideo(view.getVideoLayout());
		connect();
	}

	private void connect() {
		// The call-in flag decides everything here: when it is false the view is closed at once
		// and no media starts.
		isCallIn = CommonUtils.getCallIn(context);
		if (sfu == null)
			sfu = new SharedFileUtils(context);
		if (isCallIn) {
			startMedia();
			if (CalledTimerTask != null) {
				CalledTimerTask.cancel();
				CalledTimerTask = null;
			}
			if (CalledTimer != null) {
				CalledTimer.cancel();
				CalledTimer = null;
			}
			// Ring timeout: ticks each second on myHandler's thread, and at tick 61 it stops the
			// voice engine, sets isSendUnlock and posts message 500 half a second later to close
			// the view.
			CalledTimerTask = (new TimerTask() {
				public void run() {
					myHandler.post(new Runnable() {
						public void run() {
							ringTime++;
							if (ringTime >= 61) {
								Log.e(TAG, "呼叫等待超时自挂");
								isSendUnlock = true;
								stopVoe();
								myHandler.sendEmptyMessageDelayed(
										500, 500);
							}
						}
					});
				}
			});
			CalledTimer = new Timer(true);
			CalledTimer.schedule(CalledTimerTask, 1000, 1000);
		} else {
			view.onRemoteCancel();
		}
	}
	

	public void answer() {
		// isSetup keeps a second answer from re-initialising the voice engine while a call is
		// already set up.
		if (sfu.getBoolean("isSetup")) {
			LogUtils.e(TAG, "had answer");
		} else {
			LogUtils.e(TAG, "answer...");
			// start() runs first, so the ring timer and ringtone are stopped and the countdown
			// begins before the engine is configured.
			start();
			mediaEngine.setSpeaker(false);
			mediaEngine.initVoE();
			mediaEngine.setRemoteIp(remoteIp);
			mediaEngine.setAudio(true);
			mediaEngine.setAudioCodec(mediaEngine.getIsacIndex());
			// Receive and send use the same UDP port taken from the intent, and the local SSRC
			// also comes from it.
			mediaEngine.setAudioRxPort(udpPort);
			mediaEngine.setAudioTxPort(udpPort);
			mediaEngine.setDebuging(false);
			mediaEngine.setLocalSSRC(ssrc);
			mediaEngine.setEc(true);
			mediaEngine.setNs(true);
			mediaEngine.setAgc(true);
			// The speaker is switched off before initVoE and back on only after startVoE.
			mediaEngine.startVoE();
			mediaEngine.setSpeaker(true);
			Compatibility.useWitchMode(context);
		}
	}

	public void start() {
		if (CalledTimerTask != null) {
			CalledTimerTask.cancel();
			CalledTimerTask = null;
		}
		if (CalledTimer != null) {
			CalledTimer.cancel();
			CalledTimer = null;
		}
		// Sends the setup command as a broadcast, then blocks the calling thread for 500 ms before
		// the ringtone is stopped and isSetup is written.
		Intent intent = new Intent();
		intent.setAction("com.welbefen.call.SENDCMD");
		intent.putExtra("cmd", Constants.OUTGO_SETUP);
		context.sendBroadcast(intent);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// stopMedia clears isCallIn; isSetup is set true right after, so a later answer does
		// nothing.
		stopMedia();
		sfu.putBoolean("isSetup", true);
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer_txt.setText(String.format(timeRemaining,
				59));
		// Posting through myHandler runs each tick on the thread that created this client, where
		// the label may be written.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						time++;
						// Each tick shows 159 - time without its first digit: tick 1 gives 158 ->
						// "58" and tick 59 gives 100 -> "00". Tick 60 stops the engine, sets
						// isSendUnlock and closes the view through message 500.
						if (time >= 60) {
							Log.e(TAG, "通话超时自挂");
							isSendUnlock = true;
							stopVoe();
							myHandler.sendEmptyMessageDelayed(
									500, 500);
						}else{
							// two-digit countdown from 59 seconds
							timer_txt.setText(String.format(
									timeRemaining,
									(String.valueOf(159L - time))
											.substring(1)));
						}
					}
				});
			}
		};
		timer = new Timer(true);
		timer.schedule(timerTask, 1000, 1000);
	}
	public void unlock() {
		// Unlocking before answering answers first: the view is told, the call is set up, and the
		// caller blocks 500 ms before the unlock command is sent.
		if (!sfu.getBoolean("isSetup")) {
			view.onAnswer();
			answer();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent();
		intent.setAction("com.welbefen.call.SENDCMD");
		intent.putExtra("cmd", Constants.OUTGO_UNLOCK);
		context.sendBroadcast(intent);
	}

	/**
	 * Local hang-up clears both flags, restores normal audio mode, stops ringtone, video,
	 * countdown and voice engine, and closes the view 500 ms later through message 500.
	 * isSendUnlock is left as it is, so dispose still sends the end-call command unless a timeout
	 * or remote hang-up set it.
	 */
	public void cancel() {
		myHandler.removeMessages(200);
		sfu.putBoolean("isCallIn", false);
		sfu.putBoolean("isSetup", false);
		AudioManager modeChange = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		modeChange.setMode(AudioManager.MODE_NORMAL);
		stopCallMedia();
		StopVideo();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		stopVoe();
		myHandler.sendEmptyMessageDelayed(500,
				500);
	}

	/**
	 * Builds the same layout as the monitor view: the area is cleared, a GL surface with id 1 is
	 * added, a 100 dp waiting image is centred and the timer label is aligned to the surface's
	 * bottom-right corner.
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
		// E.g. a width of 720 gives 720 * 288 / 352 = 589 pixels after integer division.
		int mW = dm.widthPixels;
		// keep the 352x288 frame aspect ratio
		int mH = mW * 288 / 352;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				mW, mH);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		if (null == mGLFRenderer) {
			mGLFRenderer = new GLFrameRenderer(null, mGLSurface, mW, mH);
			mGLSurface.setRenderer(mGLFRenderer);
			mGLSurface.setLayoutParams(layoutParams);
		}

	}
	/**
	 * Decoder output handler: type 0 passes arg1 and arg2 to the renderer and then hides the
	 * waiting image; type 1 draws FfmpegTest's static Y, U and V planes. A zero arg1 skips the
	 * renderer update.
	 */
	public Handler yuvRcvHandlerSet = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgType = msg.what;
			if (msgType == 0) {
				if (msg.arg1 != 0) {
					mGLFRenderer.update(msg.arg1, msg.arg2);
				}
				if (img.getVisibility() == View.VISIBLE)
					img.setVisibility(View.GONE);

			} else if (msgType == 1) {
				if (msg.arg1 != 0) {
					mGLFRenderer.update(FfmpegTest.yData, FfmpegTest.uData,
							FfmpegTest.vData, msg.arg1, msg.arg2);
				}
			}
		}
	};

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
	public void setSpeaker(boolean enable) {
		mediaEngine.setSpeaker(enable);
	}

	public boolean speakerEnabled() {
		return mediaEngine.speakerEnabled();
	}

	/**
	 * Starts ringing and decoding and replaces any earlier TCP connection. With no remote address
	 * the decoder is started but no connection is opened. In auto-test mode the call is answered
	 * at once and recorded.
	 */
	private void startMedia() {
		Log.e(TAG, "startMedia()");
		if (sfu == null)
			sfu = new SharedFileUtils(context);
		playCallMedia();
		FfmpegTest.h264DecodeInit();
		FfmpegTest.yuvSendHandlerSet(yuvRcvHandlerSet);
		FfmpegTest.setDecodeStart(true);
		if (tcpClient != null) {
			tcpClient.Abort();
			tcpClient = null;
		}
		Log.e("TCPClient", "IP=" + remoteIp + "端口=" + tcpPort);
		if (remoteIp != null && !remoteIp.equals("")) {
			tcpClient = new TCPClient(remoteIp, tcpPort, context);
			tcpClient.setDaemon(true);
			tcpClient.start();
			if (CommonUtils.getAutoTestMode(context)) {
				answer();
				CommonUtils.setAutoTestHistory(context);
			}
		}
	}

	private void stopMedia() {
		// When no preferences helper exists yet, both flags are cleared; otherwise only isCallIn
		// is, and isSetup is left for the caller to set.
		if (sfu == null && context != null) {
			sfu = new SharedFileUtils(context);
			sfu.putBoolean("isCallIn", false);
			sfu.putBoolean("isSetup", false);
		} else if (sfu != null) {
			sfu.putBoolean("isCallIn", false);
		}
		if (myHandler != null)
			myHandler.removeMessages(200);
		stopCallMedia();
	}

	/**
	 * Shares the object's lock with stopCallMedia, so releasing a player and creating a new one
	 * cannot interleave. Any earlier player is released first; an IOException is only printed.
	 */
	public synchronized void playCallMedia() {
		if (mp != null) {
			mp.release();
			mp = null;
		}
		try {
			AssetFileDescriptor afd = context.getAssets()
					.openFd("call_in.ogg");
			mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
			// loop the ringtone
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mp.start();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopCallMedia() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	/**
	 * Stops only frame delivery, decoding and the TCP connection; callers cancel the timers
	 * themselves.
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

	}
	
	/**
	 * The engine is disposed, not paused; answer builds it again with initVoE.
	 */
	void stopVoe() {
		mediaEngine.stopVoe();
		mediaEngine.disposeVoe();
	}
	
	/**
	 * Unregisters the receiver, so it must run only once per client. It sends the end-call command
	 * unless isSendUnlock was set, resets both flags, the speaker and the audio mode, and stops
	 * every timer, the video and the ringtone.
	 */
	public void dispose() {
		myHandler.removeMessages(200);
		myHandler.removeMessages(300);
		isCallIn = false;
		context.unregisterReceiver(mHungUpReceiver);
		CommonUtils.setCallIn(context, false);
		mediaEngine.dispose();
		if (isSendUnlock) {
			Log.e(TAG, "dispose() do not sendUnLock!...");
		} else {
			Log.e(TAG, "dispose() sendUnLock!...");
			Intent intent = new Intent();
			intent.setAction("com.welbefen.call.SENDCMD");
			intent.putExtra("cmd", Constants.OUTGO_ENDCALL);
			context.sendBroadcast(intent);
		}
		if (sfu == null)
			sfu = new SharedFileUtils(context);
		sfu.putBoolean("isSetup", false);
		sfu.putBoolean("isCallIn", false);
		setSpeaker(false);
		AudioManager modeChange = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		modeChange.setMode(AudioManager.MODE_NORMAL);
		if (CalledTimerTask != null) {
			CalledTimerTask.cancel();
			CalledTimerTask = null;
		}
		if (CalledTimer != null) {
			CalledTimer.cancel();
			CalledTimer = null;
		}
		StopVideo();
		stopCallMedia();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * A hang-up clears isCallIn at once and leaves the stopping to myHandler through message 300.
	 * An unlock result counts as success only when status is 1; a missing extra reads as 0.
	 */
	public class HungUpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if ("called.cancel".equals(intent.getAction())) {
				Log.i("called.cancel", "收到挂机广播");
				new SharedFileUtils(ctx).putBoolean("isCallIn", false);
				if (context != null)
					myHandler.sendEmptyMessage(300);
			} else if ("called.unlock".equals(intent.getAction())) {
				int status = intent.getIntExtra("status", 0);
				if (status == 1) {
					view.onUnlockCallback(true);
				} else {
					view.onUnlockCallback(false);
				}
			}
		}
	}

	/**
	 * Runs on the thread that created this client. Messages 200 and 300 both stop ringtone, video
	 * and voice engine and close the view after 500 ms, but only 300 sets isSendUnlock, so dispose
	 * then skips the end-call command.
	 */
	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 200: hang up after timeout
			case 200:
				stopMedia();
				StopVideo();
				stopVoe();
				myHandler.sendEmptyMessageDelayed(
						500, 500);
				System.out.println("超时自动挂机信号");
				break;
			// 300: remote side hung up
			case 300:
				isSendUnlock = true;
				stopMedia();
				StopVideo();
				stopVoe();
				myHandler.sendEmptyMessageDelayed(
						500, 500);
				System.out.println("主机挂断信号");
				break;
			// 500: stop the keep-alive service and close the call view
			case 500:
				System.out
						.println(KeepAliveService.isServiceRunning(context,
								KeepAliveService.NAME));
				// The service is flagged as disabled before it is asked to stop.
				if (true == KeepAliveService.isServiceRunning(context,
						KeepAliveService.NAME)) {
					CommonUtils.setDisableService(context, true);
					KeepAliveService.actionStopRequestServer(context);
				}
				System.out.println(KeepAliveService.isServiceRunning(context,
						KeepAliveService.NAME));
				view.onRemoteCancel();
				break;
			}
		};
	};
}
