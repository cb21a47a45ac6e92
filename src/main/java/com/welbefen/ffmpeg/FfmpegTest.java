/*
 * Keeps all decoder state in statics. h264DecodeInit resets the decoder and picture size, and
 * starts the decode thread once. setDecodeStart gates decoding, and yuvSendHandlerSet must be
 * called before the first frame decodes. Both network threads post packets here, and decode runs
 * on the single decode thread.
 */
package com.welbefen.ffmpeg;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * The H.264 decoder of the call and monitor video, done with JCodec. tcpRcvHandler takes each
 * packet (what=1, obj the Annex-B bytes) and decodes it on its own thread; the handler given to
 * yuvSendHandlerSet then gets what=0 when the picture size is first known or changes and what=1
 * for each frame, both with arg1/arg2 = width/height and the planes in yData/uData/vData.
 */
public class FfmpegTest {
	public static byte[] yData;
	public static byte[] uData;
	public static byte[] vData;
	public static Handler tcpRcvHandler;
	private static Handler yuvHandler;
	private static volatile boolean decodeStart;
	private static H264Decoder decoder;
	private static byte[][] frameBuffer;
	private static int width;
	private static int height;

	public static synchronized void h264DecodeInit() {
		decoder = new H264Decoder();
		width = 0;
		height = 0;
		// The thread is started once per process; later calls reuse it and only replace the
		// decoder.
		if (tcpRcvHandler == null) {
			HandlerThread thread = new HandlerThread("h264 decode");
			thread.start();
			tcpRcvHandler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Packets that arrive while decoding is off are dropped, not queued.
					if (msg.what == 1 && decodeStart) {
						decode((byte[]) msg.obj);
					}
				}
			};
		}
	}

	public static void yuvSendHandlerSet(Handler handler) {
		yuvHandler = handler;
	}

	public static void setDecodeStart(boolean start) {
		decodeStart = start;
	}

	/**
	 * Synchronized on the class together with h264DecodeInit, so the decoder is never swapped in
	 * the middle of a frame.
	 */
	private static synchronized void decode(byte[] packet) {
		if (frameBuffer == null) {
			// The buffer is sized once for pictures up to 1920x1088 and reused for every frame.
			frameBuffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
		}
		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(packet), frameBuffer);
		} catch (RuntimeException e) {
			// a broken or partial packet: wait for the next one
			return;
		}
		if (pic == null) {
			return;
		}
		int w = pic.getWidth();
		int h = pic.getHeight();
		// Example: a 640x480 frame gives 307200 luma bytes and 76800 for each chroma plane.
		yData = toPixels(pic.getPlaneData(0), w * h);
		uData = toPixels(pic.getPlaneData(1), w * h / 4);
		vData = toPixels(pic.getPlaneData(2), w * h / 4);
		// For the same frame, message 0 goes out before message 1, so the receiver can resize
		// before drawing.
		if (w != width || h != height) {
			width = w;
			height = h;
			// yuvHandler must be set by now, or this throws.
			yuvHandler.obtainMessage(0, w, h).sendToTarget();
		}
		yuvHandler.obtainMessage(1, w, h).sendToTarget();
	}

	/** JCodec keeps pixel - 128; the renderer takes the pixel itself. */
	private static byte[] toPixels(byte[] plane, int length) {
		byte[] pixels = new byte[length];
		for (int i = 0; i < length; i++) {
			// Example: a stored -128 becomes 0, and 127 becomes 255 as the byte wraps.
			pixels[i] = (byte) (plane[i] + 128);
		}
		return pixels;
	}
}
