/*
 * Runs each AjbInterface call against a local OpenDoorServer, which setUp starts and tearDown
 * stops for every test. Each call gets answers::add as its callback. answer() passes Host.until
 * the condition that the list is non-empty, then takes the first entry. The main test chains its
 * calls: the guest code from getGuestCode is used by disable, by the record list and by the two
 * deletes, so their order matters. The other tests cover a dead port, a server error answer,
 * unknown guest codes, and buildUrl, which is reached through Robolectric's ReflectionHelpers.
 */
package com.welbefen.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbefen.call.Host;
import com.welbefen.opendoor.data.api.AjbInterface;
import com.welbefen.opendoor.data.bean.BleCodeRsp;
import com.welbefen.opendoor.data.bean.GuestCodeRsp;
import com.welbefen.opendoor.data.bean.OwnerQrRsp;
import com.welbefen.opendoor.data.bean.RecordData;
import com.welbefen.opendoor.data.bean.RecordRsp;
import com.welbefen.opendoor.data.bean.StringRsp;
import com.welbefen.stub.OpenDoorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every AjbInterface call against the replacement of the open-door server. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorApiTest {
	private OpenDoorServer server;
	private String host;
	/**
	 * Callbacks append here and answer() takes from the front, so a test reads answers in the
	 * order they arrived; JUnit makes a new instance, and so a new list, for each test.
	 */
	private final List<Object> answers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new OpenDoorServer();
		host = server.getUrl();
		AjbInterface.setDebug(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the arguments as alternating key and value; an odd count throws
	 * ArrayIndexOutOfBoundsException on kv[i + 1]. LinkedHashMap keeps insertion order, which the
	 * buildUrl check depends on for expecting a=1&b=2.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The answer the next callback gets. */
	@SuppressWarnings("unchecked")
	private <T> T answer() throws Exception {
		Host.until(() -> !answers.isEmpty());
		// Removes the oldest answer; the cast to T is unchecked, so a wrong type argument only
		// fails, with ClassCastException, where the caller assigns the result.
		return (T) answers.remove(0);
	}

	@Test
	public void everyCallReturnsTypedDataFromTheServer() throws Exception {
		AjbInterface.getOwnerQRCode(host, params("houseNo", Host.HOUSE, "userId", "u7"), answers::add);
		OwnerQrRsp qr = answer();
		assertTrue(qr.status);
		assertEquals(0, qr.code);
		assertEquals("ok", qr.msg);
		assertEquals(Host.HOUSE, qr.data.houseNo);
		// 32 characters because the server writes 16 SHA-256 bytes as two hex digits each;
		// expireTime is the server's time plus five minutes, so it lies ahead of now.
		assertEquals(32, qr.data.qrCode.length());
		assertTrue(qr.data.expireTime > System.currentTimeMillis());

		AjbInterface.getBleCodes(host, params("houseNo", Host.HOUSE, "count", "2"), answers::add);
		BleCodeRsp ble = answer();
		assertTrue(ble.status);
		assertEquals(2, ble.data.size());
		// Each code arrives as an array of 16; the two differ because the server hashes the index,
		// 0 or 1, into each one.
		assertEquals(16, ble.data.get(0).length);
		assertFalse(java.util.Arrays.equals(ble.data.get(0), ble.data.get(1)));

		AjbInterface.getGuestCode(host, params("houseNo", Host.HOUSE, "hours", "2"), answers::add);
		GuestCodeRsp guest = answer();
		assertTrue(guest.status);
		assertTrue(guest.data.valid);
		assertEquals(6, guest.data.guestCode.length());
		// Kept for disable, the record check and delete below, so those steps must stay in this
		// order.
		String code = guest.data.guestCode;

		AjbInterface.disableGuestCode(host, params("guestCode", code), answers::add);
		StringRsp disabled = answer();
		assertTrue(disabled.status);
		assertEquals(code, disabled.data);

		AjbInterface.getRecordList(host, params("houseNo", Host.HOUSE), answers::add);
		RecordRsp records = answer();
		assertTrue(records.status);
		List<String> actions = new ArrayList<>();
		for (RecordData r : records.data) {
			actions.add(r.action);
		}
		// The server is new for each test, so the records are only this test's four actions, in
		// call order; index 3 is the disable, which carries the guest code.
		assertEquals(List.of("qrcode", "ble", "guest", "disable"), actions);
		assertEquals(code, records.data.get(3).code);

		AjbInterface.deleteGuestCode(host, params("guestCode", code), answers::add);
		assertTrue(this.<StringRsp>answer().status);
		AjbInterface.deleteGuestCode(host, params("guestCode", code), answers::add);
		// The first delete removes the code on the server, so the second finds it unknown and gets
		// success false.
		assertFalse(this.<StringRsp>answer().status);
	}

	@Test
	public void aBleRequestToADeadAddressFails() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
		// request cannot connect.
		AjbInterface.getBleCodes("http://127.0.0.1:" + closed.getLocalPort(), params("houseNo", Host.HOUSE), answers::add);
		BleCodeRsp ble = answer();
		assertFalse(ble.status);
		assertEquals("Network failed", ble.msg);
	}

	@Test
	public void aServerErrorAnswerIsHandedOn() throws Exception {
		AjbInterface.getOwnerQRCode(host, params("houseNo", Host.HOUSE), answers::add);
		OwnerQrRsp qr = answer();
		// Without userId the server answers success false, code 400 and "missing userId", and that
		// answer still reaches the callback as a typed response.
		assertFalse(qr.status);
		assertEquals(400, qr.code);
		assertEquals("missing userId", qr.msg);
	}

	@Test
	public void unknownGuestCodesCannotBeDisabledOrDeleted() throws Exception {
		AjbInterface.disableGuestCode(host, params("guestCode", "000000"), answers::add);
		StringRsp disabled = answer();
		assertFalse(disabled.status);
		assertEquals("unknown guest code 000000", disabled.msg);
		AjbInterface.deleteGuestCode(host, params("guestCode", "000000"), answers::add);
		assertFalse(this.<StringRsp>answer().status);
	}

	@Test
	public void aUrlWithoutParamsIsThePath() {
		String url = ReflectionHelpers.callStaticMethod(AjbInterface.class, "buildUrl",
				ClassParameter.from(String.class, host + "/p"), ClassParameter.from(Map.class, params()));
		// An empty map gives the bare path, with no "?" appended.
		assertEquals(host + "/p", url);
		assertEquals(host + "/p?a=1&b=2", ReflectionHelpers.callStaticMethod(AjbInterface.class, "buildUrl",
				ClassParameter.from(String.class, host + "/p"), ClassParameter.from(Map.class, params("a", "1", "b", "2"))));
	}
}
