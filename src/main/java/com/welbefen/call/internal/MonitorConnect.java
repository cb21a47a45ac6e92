/*
 * Runs the monitor session on its own thread. An HTTP GET returns one line of the form host,port;
 * a socket to that address is sent the monitor request for the house; packets are then read until
 * the server reports the video down, the socket fails or Abort is called. Only the first video
 * packet triggers onGetVideo, and onClose runs once when the session ends without Abort.
 * setCallback must be called before start.
 */
package com.welbefen.call.internal;

import android.util.Log;

import com.welbefen.call.utlis.Constants;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.ffmpeg.net.TCPClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * The door monitor link: looks up the call server of the house at the proxy servlet, asks it for
 * the monitor video and hands each video packet to the decoder.
 */
public class MonitorConnect extends Thread {
	private static final String TAG = "MonitorConnect";

	public interface Callback {
		void onClose(int code);

		void onGetVideo();
	}

	private final String url;
	private final String houseNo;
	private Callback callback;
	private volatile Socket socket;
	private volatile boolean aborted;

	public MonitorConnect(String url, String houseNo) {
		this.url = url;
		this.houseNo = houseNo;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		// -1 means the session is still running. It becomes the down type when the server ends the
		// video, and stays -1 when the link fails.
		int code = -1;
		try {
			String[] addr = lookup().trim().split(",");
			socket = new Socket(addr[0].trim(), Integer.parseInt(addr[1].trim()));
			socket.getOutputStream().write(TCPClient.request(Constants.OUTGO_MONITOR, houseNo));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int[] type = new int[1];
			boolean gotVideo = false;
			while (!aborted && code == -1) {
				byte[] payload = TCPClient.readPacket(in, type);
				if (type[0] == Constants.INCOME_TYPE_MVIDEO) {
					// Handed to the decoder thread by message, so decoding never holds up the
					// socket read; h264DecodeInit must have run first, or tcpRcvHandler is null.
					FfmpegTest.tcpRcvHandler.obtainMessage(1, payload).sendToTarget();
					if (!gotVideo) {
						gotVideo = true;
						callback.onGetVideo();
					}
				} else if (type[0] == Constants.INCOME_MVIDEO_DOWN) {
					code = type[0];
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "monitor link closed: " + e);
		}
		// After Abort the callback is not called, so the side that aborted does not hear about the
		// close.
		if (!aborted) {
			callback.onClose(code);
		}
		// Closes the socket on every exit path.
		Abort();
	}

	private String lookup() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "?houseCode=" + houseNo).openConnection();
		// Ten seconds each for connect and read, so a silent servlet ends the session with an
		// exception instead of holding the thread.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Only the first line of the answer is read.
			return new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
		} finally {
			connection.disconnect();
		}
	}

	public void Abort() {
		// Set before closing, so run, woken by the closed socket's exception, knows the end was
		// asked for and skips onClose.
		aborted = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.e(TAG, "close: " + e);
			}
		}
	}
}
