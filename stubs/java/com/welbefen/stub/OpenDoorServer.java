package com.welbefen.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welbefen.opendoor.data.net.ApiEndpoints;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small working replacement of the open-door server, on 127.0.0.1. It serves the six paths of
 * ApiEndpoints with the JSON answer {success, code, msg, data}: the owner's QR code and BLE codes
 * made from the house number, guest codes that it keeps, disables and deletes, and the records of
 * what was done per house. A missing or unknown parameter gets success false.
 */
public class OpenDoorServer {
	private static final long FIVE_MINUTES = 5 * 60 * 1000L;
	private final HttpServer http;
	private final Gson gson = new Gson();
	private final Map<String, Map<String, Object>> guestCodes = new HashMap<>();
	private final List<Map<String, Object>> records = new ArrayList<>();

	public OpenDoorServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		ApiEndpoints paths = ApiEndpoints.getInstance();
		String[] all = { paths.ownerQrPath, paths.bleCodesPath, paths.guestCodePath, paths.recordListPath,
				paths.disableGuestCodePath, paths.deleteGuestCodePath };
		for (String path : all) {
			http.createContext(path, this::handle);
		}
		http.start();
	}

	/** The host address the app's calls take. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		try {
			answer.put("data", answer(exchange.getRequestURI().getPath(), params));
			answer.put("success", true);
			answer.put("code", 0);
			answer.put("msg", "ok");
		} catch (IllegalArgumentException e) {
			answer.put("success", false);
			answer.put("code", 400);
			answer.put("msg", e.getMessage());
		}
		byte[] body = gson.toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object answer(String path, Map<String, String> params) {
		ApiEndpoints paths = ApiEndpoints.getInstance();
		long now = System.currentTimeMillis();
		if (path.equals(paths.disableGuestCodePath) || path.equals(paths.deleteGuestCodePath)) {
			String code = need(params, "guestCode");
			Map<String, Object> guest = guestCodes.get(code);
			if (guest == null) {
				throw new IllegalArgumentException("unknown guest code " + code);
			}
			boolean delete = path.equals(paths.deleteGuestCodePath);
			if (delete) {
				guestCodes.remove(code);
			} else {
				guest.put("valid", false);
			}
			record((String) guest.get("houseNo"), delete ? "delete" : "disable", code, now);
			return code;
		}
		String houseNo = need(params, "houseNo");
		if (path.equals(paths.recordListPath)) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> r : records) {
				if (houseNo.equals(r.get("houseNo"))) {
					list.add(r);
				}
			}
			return list;
		}
		if (path.equals(paths.bleCodesPath)) {
			int count = Integer.parseInt(params.getOrDefault("count", "1"));
			List<String> codes = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				codes.add(digest(houseNo + ":" + i + ":" + now / FIVE_MINUTES, 16));
			}
			record(houseNo, "ble", codes.toString(), now);
			return codes;
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("houseNo", houseNo);
		if (path.equals(paths.ownerQrPath)) {
			String userId = need(params, "userId");
			data.put("expireTime", now + FIVE_MINUTES);
			data.put("qrCode", digest(houseNo + ":" + userId + ":" + data.get("expireTime"), 16));
			record(houseNo, "qrcode", (String) data.get("qrCode"), now);
			return data;
		}
		long hours = Long.parseLong(params.getOrDefault("hours", "24"));
		String code;
		int n = 0;
		do {
			code = String.format("%06d", Long.parseLong(digest(houseNo + ":" + now + ":" + n++, 4), 16) % 1000000);
		} while (guestCodes.containsKey(code));
		data.put("guestCode", code);
		data.put("expireTime", now + hours * 3600 * 1000);
		data.put("valid", true);
		guestCodes.put(code, data);
		record(houseNo, "guest", code, now);
		return data;
	}

	private static String need(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + name);
		}
		return value;
	}

	private void record(String houseNo, String action, String code, long time) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("houseNo", houseNo);
		r.put("action", action);
		r.put("code", code);
		r.put("time", time);
		records.add(r);
	}

	/** The first bytes of the SHA-256 of the text, as hex. */
	private static String digest(String text, int bytes) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes; i++) {
				sb.append(String.format("%02X", d[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
