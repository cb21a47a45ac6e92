/*
 * Turns packet header fields into ints, bytes into upper-case hex text, and strings into bytes for
 * requests.
 */
package com.welbefen.call.utlis;

/**
 * Byte helpers for the call server's packets, whose numbers are little-endian.
 */
public class ByteConvertUtils {

	/** Reads the bytes given (up to four) as a little-endian number: e0 0a gives 0xAE0. */
	public static int byte2Int(byte[] b) {
		int value = 0;
		// Goes from the last byte to the first, so the first byte ends up lowest; bytes past the
		// fourth are ignored, and an empty array gives 0.
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	public static String Bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	/** The text's own bytes. */
	public static byte[] StringToByteArray(String s) {
		// Uses the platform's default charset.
		return s.getBytes();
	}
}
