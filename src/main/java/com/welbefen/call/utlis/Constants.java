/*
 * Holds fixed values that the call client shares: intent action strings, server and update
 * endpoints, key names for stored settings and state flags, int codes for incoming message types,
 * and prebuilt byte frames for outgoing commands. No code runs here; other classes read these
 * fields directly. The nested class groups the names tied to one stored file.
 */
package com.welbefen.call.utlis;

public class Constants {
	public static final String ACTION_ALARM_LONGLOOP="com.welbefen.call.alarm.loogloop";
	public static final String ACTION_ALARM_START="com.welbefen.call.alarm.start";
	/**
	 * 音频服务器监听端口
	 */
	public static final String EXTER_SERVER_PORT = "7979";
	/**
	 * Ends with a slash, and the relative paths ADD_USERINFO and LOGIN start without one, so
	 * appending either gives exactly one separator.
	 */
	public static final String SERVER_URL = "http://192.168.25.193:8080/talkphone/";
	public static final String DOMAIN = "guard.callserver.example";

	public static final String ADD_USERINFO = "jf/user/register";

	public static final String LOGIN = "jf/user/login";

	public static final String LOG_DIR = "AjbDoorBell";

	/**
	 * This is a compile-time constant, so classes that test it keep the value they were built with
	 * and must be rebuilt after a change.
	 */
	public static final boolean is_Enable_SaveLogFile = false;

	public static final String DEFAULT_HOST_IP = "203.0.113.32";

	public static final String DEFAULT_DOMAIN_IP = "203.0.113.2";

	public static final String SSRC = "ssrc";

	/**
	 * HOST_IP, PORT, UDP_PORT and the flag names below are key names, not the stored values
	 * themselves.
	 */
	public static final String HOST_IP = "HOST_IP";

	public static final String PORT = "PORT";

	public static final String IS_SETUP = "isSetup";

	public static final String MODE_CHANGE_HOST_IP = "change_host_ip";

	public static final String MODE_AUDIO = "phone_mode";

	public static final String MODE_MGR = "manager_mode";

	public static final String IS_CONNECTED = "is_connected";

	public static final String DEBUG_MODE = "debug_mode";

	public static final String APK_UPDATE_URL = "http://203.0.113.187:7009/Apps/doorbell_phone_update.xml";

	public static final String UDP_PORT = "UDP_PORT";

	public static final String IS_CALL_IN = "isCallIn";

	public static final String FIND_SERVER_URL = "http://203.0.113.254:6767/proxyserver/ProxyServlet";
	
	/**
	 * Matches the path part of FIND_SERVER_URL.
	 */
	public static final String FIND_SERVER_URL_SUB = "/proxyserver/ProxyServlet";

	public static final String DEBUG_FIND_SERVER_URL = "debug_find_server_url";

	public static final int INCOME_TYPE_SIGN = 0xAE0;

	public static final int INCOME_TYPE_CALL = 20001;

	public static final int INCOME_TYPE_DOWN = 20008;
	
	public static final int INCOME_TYPE_SSRC = 20010;
	
	public static final int INCOME_TYPE_UNLOCK = 20015;
	
	public static final int INCOME_TYPE_AUDIO = 20002;

	public static final int INCOME_TYPE_VIDEO = 20003;
	
	public static final int INCOME_TYPE_MVIDEO = 20023;
	
	public static final int INCOME_MVIDEO_DOWN = 20026;

	/**
	 * Only the reference is final, so array elements can still be overwritten, and any such write
	 * is seen by every later reader.
	 */
	public static final byte[] OUTGO_SETUP = { (byte) 0xe0, 0x0a, 0x31, 0x75, 0x00, 0x00, 0x04, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// SETUP

	public static final byte[] OUTGO_ENDCALL = { (byte) 0xe0, 0x0a, 0x32, 0x75, 0x00, 0x00, 0x04, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// ENDCALL,主动断掉

	public static final byte[] OUTGO_UNLOCK = { (byte) 0xe0, 0x0a, 0x33, 0x75, 0x00, 0x00, 0x04, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// UNLOCK,发送开锁命令

	/**
	 * This array and the next few are not final, so the field itself can also be reassigned at
	 * runtime, which changes what every later reader gets.
	 */
	public static byte[] OUTGO_CALL_HEADER = { (byte) 0xe0, 0x0a, 0x30, 0x75, 0x00, 0x00, 0x10, 0x00,
			0x00, 0x00 };
	public static byte[] OUTGO_PING = { (byte) 0xe0, 0x0a, 0x36, 0x75, 0x00, 0x00, 0x04, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	public static byte[] OUTGO_VEDIO = { (byte) 0xe0, 0x0a, 0x35, 0x75, 0x00, 0x00, 0x10, 0x00,
			0x00, 0x00 };
	
	public static byte[] OUTGO_MONITOR = { (byte) 0xe0, 0x0a, 0x45, 0x75, 0x00, 0x00, 0x10, 0x00,
		0x00, 0x00 };

	public static byte[] OUTGO_AUDIO = { (byte) 0xe0, 0x0a, 0x34, 0x75, 0x00, 0x00, 0x10, 0x00,
			0x00, 0x00 };// AUDIO
	
	//来自手机通话
	public static final byte[] OUTGO_FROM_AUDIO = { (byte) 0xe0, 0x0a, 0x37, 0x75, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00 };//FROM_AUDIO
	
	public static final byte[] OUTGO_CALL_REPLY = { (byte) 0xe0, 0x0a, 0x3B, 0x75, 0x00, 0x00, 0x04, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };// 呼叫应答

	public static final String IS_CALLSERVICE_START = "is_callserive_start";
	
	/**
	 * Groups a file name with three key names.
	 */
	public static class  SharedFile{
		public static final String FILE_NAME= "ajbdoorbeer.xml";
		public static final String USER_ID = "userid";
		public static final String HOUSE_NO = "houseno";
		public static final String ZOOM_NO = "zoomno";
	}
}
