package com.welbefen.stub;

import com.sun.net.httpserver.HttpServer;
import com.welbefen.call.utlis.Constants;
import com.welbefen.ffmpeg.net.TCPClient;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in of the call server (the real one commands the door stations), on 127.0.0.1.
 * Its proxy servlet answers "127.0.0.1,tcpPort,udpPort"; its TCP side takes the app's packets
 * (sign e0 0a, little-endian type and length, payload): a house registration gets an SSRC, UNLOCK
 * gets unlock status 1, a video request gets H.264 frames that JCodec encodes from a picture made
 * here, a monitor request gets monitorFrames of them and then the monitor close. ring and hangUp
 * play the door station's part. Every command received is recorded.
 */
public class CallServer {
	public static final int WIDTH = 352;
	public static final int HEIGHT = 288;
	/** How many frames a monitor request gets before the monitor close. */
	public volatile int monitorFrames = 20;
	private final ServerSocket tcp;
	private final HttpServer http;
	private final Map<String, OutputStream> houses = new ConcurrentHashMap<>();
	private final List<String> commands = new ArrayList<>();
	private final List<Socket> links = new ArrayList<>();
	private final byte[] frame;
	private int nextSsrc = 1000;

	public CallServer() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(0, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext(Constants.FIND_SERVER_URL_SUB, exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			record("LOOKUP " + query.substring(query.indexOf('=') + 1));
			byte[] body = ("127.0.0.1," + getTcpPort() + "," + getUdpPort() + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		frame = encodeFrame();
		Thread accept = new Thread(this::acceptLoop, "call server");
		accept.setDaemon(true);
		accept.start();
	}

	/** The proxy servlet's server address, for the debug server setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	/** The audio port it names; the voice engine is a stand-in, so nothing listens there. */
	public int getUdpPort() {
		return getTcpPort() + 1;
	}

	/** Stops serving and closes every link. */
	public synchronized void stop() throws IOException {
		http.stop(0);
		tcp.close();
		for (Socket s : links) {
			s.close();
		}
	}

	/** The door station of the house calls. */
	public void ring(String houseNo) throws IOException {
		send(houses.get(houseNo), Constants.INCOME_TYPE_CALL, le(1));
	}

	/** The door station of the house hangs up. */
	public void hangUp(String houseNo) throws IOException {
		send(houses.get(houseNo), Constants.INCOME_TYPE_DOWN, le(1));
	}

	/** The commands received so far: REGISTER house, VIDEO house, MONITOR house, LOOKUP house, SETUP, ... */
	public synchronized List<String> commands() {
		return new ArrayList<>(commands);
	}

	private synchronized void record(String command) {
		commands.add(command);
	}

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				synchronized (this) {
					links.add(s);
				}
				Thread t = new Thread(() -> serve(s), "call server link");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int[] type = new int[1];
			while (true) {
				byte[] payload = TCPClient.readPacket(in, type);
				String house = new String(payload).trim();
				switch (type[0] - 0x7530) {
				case 0x00:
					// TCPConnection writes a 12-digit house followed by zeros, any other in 14 bytes then its seq
					house = new String(payload, 0, payload[12] == 0 ? 12 : 14);
					houses.put(house, out);
					record("REGISTER " + house);
					synchronized (this) {
						send(out, Constants.INCOME_TYPE_SSRC, le(nextSsrc++));
					}
					break;
				case 0x05:
					record("VIDEO " + house);
					stream(out, Constants.INCOME_TYPE_VIDEO, Integer.MAX_VALUE);
					return;
				case 0x15:
					record("MONITOR " + house);
					stream(out, Constants.INCOME_TYPE_MVIDEO, monitorFrames);
					send(out, Constants.INCOME_MVIDEO_DOWN, le(1));
					return;
				case 0x03:
					record("UNLOCK");
					send(out, Constants.INCOME_TYPE_UNLOCK, le(1));
					break;
				default:
					record(name(type[0]));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is closed
		}
	}

	private static String name(int type) {
		switch (type - 0x7530) {
		case 0x01:
			return "SETUP";
		case 0x02:
			return "ENDCALL";
		case 0x06:
			return "PING";
		case 0x0B:
			return "CALL_REPLY";
		default:
			return "TYPE " + type;
		}
	}

	private void stream(OutputStream out, int type, int count) throws IOException, InterruptedException {
		for (int i = 0; i < count; i++) {
			send(out, type, frame);
			Thread.sleep(100);
		}
	}

	private static void send(OutputStream out, int type, byte[] payload) throws IOException {
		byte[] packet = new byte[10 + payload.length];
		packet[0] = (byte) 0xe0;
		packet[1] = 0x0a;
		System.arraycopy(le(type), 0, packet, 2, 4);
		System.arraycopy(le(payload.length), 0, packet, 6, 4);
		System.arraycopy(payload, 0, packet, 10, payload.length);
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/** A key frame of a picture of stripes, each packet decodable on its own. */
	private static byte[] encodeFrame() {
		Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		byte[] y = pic.getPlaneData(0);
		for (int i = 0; i < y.length; i++) {
			y[i] = (byte) ((i % WIDTH) * 255 / WIDTH - 128);
		}
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(pic));
		ByteBuffer data = encoder.encodeIDRFrame(pic, buf);
		byte[] out = new byte[data.remaining()];
		data.get(out);
		return out;
	}
}
