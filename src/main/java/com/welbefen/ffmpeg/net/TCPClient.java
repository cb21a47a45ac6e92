/*
 * Runs on its own thread. It connects to the given server, sends the video request for the house
 * that CommonUtils stores, then reads packets until Abort or a socket error and posts only video
 * payloads to the decoder thread. MonitorConnect also uses the static request and readPacket, so
 * both links share one packet layout.
 */
package com.welbefen.ffmpeg.net;

import android.content.Context;
import android.util.Log;

import com.welbefen.call.utlis.ByteConvertUtils;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.ffmpeg.FfmpegTest;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * The video link of a call: asks the call server for the video of the stored house and hands each
 * video packet to the decoder.
 */
public class TCPClient extends Thread {
	private static final String TAG = "TCPClient";
	private final String ip;
	private final int port;
	private final Context context;
	private volatile Socket socket;
	private volatile boolean aborted;

	public TCPClient(String ip, int port, Context context) {
		this.ip = ip;
		this.port = port;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			socket = new Socket(ip, port);
			// A single write of 26 bytes: the request header, then the house number.
			socket.getOutputStream().write(request(Constants.OUTGO_VEDIO, CommonUtils.getHouseNo(context)));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int[] type = new int[1];
			while (!aborted) {
				byte[] payload = readPacket(in, type);
				if (type[0] == Constants.INCOME_TYPE_VIDEO) {
					// Packets of other types are still read in full and then dropped, which keeps
					// the stream aligned on packet boundaries.
					FfmpegTest.tcpRcvHandler.obtainMessage(1, payload).sendToTarget();
				}
			}
		} catch (IOException e) {
			// An error after Abort is only the closed socket waking the read, so it is not logged.
			if (!aborted) {
				Log.e(TAG, "video link closed: " + e);
			}
		} finally {
			Abort();
		}
	}

	public void Abort() {
		// Set before close, so run treats the IOException that follows as an expected end.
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

	/** A 10-byte request header followed by the house number in 16 bytes, zero-padded. */
	public static byte[] request(byte[] header, String houseNo) {
		byte[] data = new byte[26];
		// header must hold at least 10 bytes, or arraycopy throws.
		System.arraycopy(header, 0, data, 0, 10);
		byte[] house = ByteConvertUtils.StringToByteArray(houseNo);
		// Longer house numbers are cut to 16 bytes. Example: "A101" fills bytes 10 to 13, and
		// bytes 14 to 25 stay 0.
		System.arraycopy(house, 0, data, 10, Math.min(house.length, 16));
		return data;
	}

	/** Reads one packet of the call server: returns its payload and puts its type in type[0]. */
	public static byte[] readPacket(DataInputStream in, int[] type) throws IOException {
		byte[] head = new byte[10];
		// readFully blocks until all ten bytes arrive, and throws EOFException if the stream ends
		// first.
		in.readFully(head);
		// Header bytes 2 to 5 hold the type and bytes 6 to 9 the payload length, both
		// little-endian; bytes 0 and 1 are not read.
		type[0] = ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 2, 6));
		// Example: length bytes 00 04 00 00 give 1024, so 1024 payload bytes are read next.
		byte[] payload = new byte[ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 6, 10))];
		in.readFully(payload);
		return payload;
	}
}
