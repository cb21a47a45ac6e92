/*
 * Keeps one TCP connection to a call server, with all control running on a private HandlerThread
 * whose Handler serializes the RESTART_TCP, CLOSE_SOCKET, SEND_CMD and STOP_SERVER messages.
 * Callers use the static action helpers to send start or stop intents, and handleCommand turns
 * those into handler messages. RESTART_TCP passes connection setup to the TCPConnection singleton,
 * which hands a live socket back through OnSocketOk. OnSocketOk then reads packets with 10-byte
 * headers via recv until the socket closes or the service is disabled, and then posts
 * CLOSE_SOCKET. Outgoing packets arrive by the SENDCMD broadcast and are written to the shared
 * mSocket field on the handler thread.
 */
package com.welbefen.call.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.welbefen.call.utlis.ByteConvertUtils;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.call.utlis.ServerInfo;
import com.welbefen.call.utlis.SharedFileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 常驻service 维持TCP长连接
 * 
 */

public class KeepAliveService extends Service implements MessageRecieaved,
		Handler.Callback {
	
	/*tag*/
	private static final String TAG = KeepAliveService.class.getSimpleName();
	/**
	 * Fully qualified class name that isServiceRunning compares against the component names of
	 * running services.
	 */
	public static final String NAME = KeepAliveService.class.getName();
	
	/*start*/
	public static final String ACTION_START_REQUEST_SERVER = "com.welbefen.call.keepalive.START_REQUEST_SERVER";
	public static final String ACTION_STOP_REQUEST_SERVER = "com.welbefen.call.keepalive.STOP_REQUEST_SERVER";
	public static final String ACTION_KEEPALIVE = "com.welbefen.call.keepalive.KEEP_ALIVE";
	public static final String ACTION_RECONNECT = "com.welbefen.call.keepalive.RECONNECT";
	/**
	 * Broadcast action whose "cmd" byte[] extra is queued as an outgoing packet.
	 */
	public static final String SENDCMD = "com.welbefen.call.SENDCMD";
	
	public static boolean isCallIn = false;
	private SendCMD_BroadcastReceiver sendCMD_BroadcastReceiver;
	
	
	private SharedFileUtils sfu;
	private boolean debugMode = false;
	private static ConnectionLog mLog;
	private String debugUrl = "http://guard.example:2222";
	/**
	 * 是否已经post 对应线程
	 */
	public static final String PREF_STARTED = "isStarted";
	/**
	 * 数据包头宽度
	 */
	private static final int PACKATHEADER_DATALEN_LENGTH = 4;
	/**
	 * A header is 2 sign bytes, then 4 type bytes, then 4 length bytes, so type sits at offsets
	 * 2..5 and length at offsets 6..9 of the 10 bytes.
	 */
	private static final int PACKATHEADER_LENGTH = 10;
	private static final int PACKATHEADER_SIGN_LENGTH = 2;
	private static final int PACKATHEADER_TYPE_LENGTH = 4;
	
	
	/**
	 * 异步线程消息
	 */
	private static final int RESTART_TCP = 83;
    /**
     * Handler message codes; they must stay distinct because removeMessages filters by these
     * values.
     */
    private static final int CLOSE_SOCKET = 84;
    private static final int SEND_CMD = 85;
    private static final int STOP_SERVER = 86;
	
	/**
	 * 保活——启动前台进程
	 */
	private static final int NOTIF_CONNECTED = 2000;
	/**
	 * Parameter types used to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	private NotificationManager mNM;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call; they are refilled just before each invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	
    /**
     * Last SSRC received from the server; it is also copied into ServerInfo and shared
     * preferences.
     */
    private int ssrc = 0;
    
    //异步线程
    HandlerThread handleThread;
    //异步线程Handler
    public Handler mHandler;
    /**
     * Socket that OnSocketOk reads and sendCMD writes; closeSocket and the disable check null it,
     * which ends the read loop.
     */
    private Socket mSocket = null;
    private TCPConnection tcpConnection = TCPConnection.getInstance();
    
	private ConnectivityManager mConnMan;

	Notification notification = null;

	@Override
	public void onCreate() 
	{
		log(TAG+"---->Service_onCreate");
		
		if (handleThread != null)
		{
			handleThread.quit();
			handleThread.interrupt();
		}
        // Every handler message runs on this single background thread, so the four message kinds
        // never run at the same time as each other.
        handleThread = new HandlerThread("call service");
		handleThread.start();
		mHandler = new Handler(handleThread.getLooper(), this);
		
		try
		{
			createDebugDirectory();
			// The IOException from a missing directory is swallowed, so startup continues without
			// the log file.
			File temp = new File(Environment.getExternalStorageDirectory().toString() + "/AjbDoorBell/logs/keepAlived-log");
	        if(!temp.exists())
	        {
	    		//不存在，新建
	            temp.createNewFile();
	        }
		} 
		catch (final IOException e) 
		{
		}
		
		// A freshly created service starts with the call-in flag cleared.
		CommonUtils.setCallIn(getApplicationContext(), false);
		
		// Registered here and unregistered in onDestroy; the receiver posts to mHandler, so the
		// handler must already exist.
		registerServiceBroadcasts();
		
		mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      
	    // 获得NotificationManager的引用  
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // If the lookup fails, both Method fields stay null and the compat methods fall back to
	    // NotificationManager.
	    try {
	        mStartForeground = KeepAliveService.class.getMethod("startForeground",
	                mStartForegroundSignature);
	        mStopForeground = KeepAliveService.class.getMethod("stopForeground",
	                mStopForegroundSignature);
	    } catch (NoSuchMethodException e) {
	        // Running on an older platform.
	        mStartForeground = mStopForeground = null;
	    }
		if(sfu == null){
			sfu = new SharedFileUtils(getApplicationContext());
		}

        
		
	}
	
	
	//处理前台 启动
	private void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            // Should not happen.
	            e.printStackTrace();
	        }
	        // Returns even when invoke failed, so the NotificationManager fallback is used only
	        // when the method was not found at all.
	        return;
	    }

	    // Fall back on the old API.
	    mNM.notify(id, notification);
	}
	
	//处理前台 停止
	private void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // true asks stopForeground to remove the notification as well.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            // Should not happen.
	            e.printStackTrace();
	        }
	        return;
	    }

	    // Fall back on the old API.
	    mNM.cancel(id);
	}
	
	
	
	/*
	 * function : 应用在手机根目录创建日志文件夹 param : / return : 是否创建成功
	 */
	private String getLogDirectory() {
		return Environment.getExternalStorageDirectory().toString() + "/AjbDoorBell";
	}

	/**
	 * Creates at most one missing level per call: if the app folder is absent it makes only that
	 * folder, and the logs subfolder waits for a later call. Returns true when that mkdir succeeds
	 * or when logs already exists as a directory.
	 */
	private boolean createDebugDirectory() {
			File app_dir = new File(getLogDirectory());
			boolean mExternalStorageWriteSuccess = false;
			if (false == app_dir.exists()) {
				mExternalStorageWriteSuccess = app_dir.mkdir();
			} else {
				File log_dir = new File(app_dir.getPath() + "/logs");
				if (false == log_dir.exists()) {
					mExternalStorageWriteSuccess = log_dir.mkdir();
				} else {
					mExternalStorageWriteSuccess = log_dir.isDirectory();
				}
			}
			return mExternalStorageWriteSuccess;
	}

	/**
	 * Writes to logcat only, under TAG.
	 */
	public static void log(String l_Message) {
		Log.i(TAG, l_Message);
	}
	
	/*
	 * 将相应类型的命令发送出去
	 */
	private void registerServiceBroadcasts()
	{
        sendCMD_BroadcastReceiver = new SendCMD_BroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(SENDCMD);
        registerReceiver(sendCMD_BroadcastReceiver, intentFilter); // registerReceiver
    }
	  
    private void unregisterServiceBroadcasts()
    {
    	unregisterReceiver(sendCMD_BroadcastReceiver);
    }
    
    
    
	
	private class SendCMD_BroadcastReceiver extends BroadcastReceiver
	{
	    @Override
	        public void onReceive(Context context, Intent intent)
	        {
	    	String action = intent.getAction();
	    	if(SENDCMD.equals(action))
	    	{
	    		Log.e(TAG, "接收到发送命令广播!....");
				log(TAG+"---->接收到发送命令广播!....");
	    		// The extra must be a byte[] holding a complete packet including the header; it is
	    		// queued as a non-ping SEND_CMD so the socket write happens on the handler thread.
	    		byte[] cmd = (byte[]) intent.getExtras().get("cmd");
	    		sendCMDMessage(cmd,false);
	    	}
	            
	        }
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		log(TAG+"---->Service_onStartCommand");
		handleCommand(intent);
		// START_STICKY lets the system recreate the service after it is killed; the intent
		// redelivered then can be null, which handleCommand ignores.
		return START_STICKY;
	}
	

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; all interaction goes through intents and broadcasts.
		return null;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{

    }
	
	
	@Override
	public void onDestroy() 
	{
		Log.e(TAG, "---->Service_Destroying");
		log(TAG+"---->Service_Destroying");
		
		stopForegroundCompat(NOTIF_CONNECTED);
		unregisterServiceBroadcasts();
		
		// Drops pending messages before the thread quits, so no queued restart or stop timer runs
		// after teardown.
		mHandler.removeCallbacksAndMessages(null);
		
		// Shuts down the shared executor in TCPConnection and clears the static field.
		if(TCPConnection.executorTCPPoolService != null && !TCPConnection.executorTCPPoolService.isShutdown())
		{
			TCPConnection.executorTCPPoolService.shutdownNow();
			TCPConnection.executorTCPPoolService = null;
		}
		
		if(tcpConnection != null)
		{
			tcpConnection = null;
		}
		
		if(handleThread != null)
		{
			handleThread.quit();
			handleThread.interrupt();
			handleThread = null;
		}
		super.onDestroy();
	}
	
	
	
	/*
	 * 按命令的标识去进行处理
	 */
	public void handleCommand(Intent intent)
	{
		if(sfu == null)
		{
			sfu = new SharedFileUtils(getApplicationContext());
		}

	    // A null intent, as after a sticky restart, or an empty action does nothing.
	    if(intent==null||"".equals(intent.getAction()))
	    {
	    	log(TAG+"---->handleCommand() intent.getAction()==null");
	    	return;
	    }
		Log.e(TAG, "intent.getAction():" + intent.getAction());
		if (intent.getAction() != null && intent.getAction().equals(ACTION_START_REQUEST_SERVER))
		{
			log(TAG+"---->ACTION_START_REQUEST_SERVER");
	        // addr is kept for the next startConnect; it is null when the start intent has no
	        // "address" extra.
	        addr = intent.getStringExtra("address");
	        debugMode = CommonUtils.getDebugMode(getApplicationContext());
	        debugUrl = CommonUtils.getDebugServer(getApplicationContext());
	        // Debug mode clears the queue and restarts at once; otherwise the restart is
	        // debounced.
	        if (debugMode)
	        {
				mHandler.removeCallbacksAndMessages(null);
				mHandler.sendEmptyMessage(RESTART_TCP);
			}
			else 
			{
				sendMessageDelay();
			}
		}
		else if (intent.getAction() != null && intent.getAction().equals(ACTION_STOP_REQUEST_SERVER)) 
		{
			sendCloseMessageDelay();
		} 
	}
	
	/**
	 * 延时post RESTART_TCP
	 */
	private void sendMessageDelay() 
	{
		// Removing an earlier RESTART_TCP first makes repeated start intents within 300 ms
		// collapse into one restart.
		mHandler.removeMessages(RESTART_TCP);
		mHandler.sendEmptyMessageDelayed(RESTART_TCP, 300);
	}
	
	/**
	 * post CLOSE_SOCKET
	 */
	private void sendCloseMessageDelay()
	{
		// Cancels the stop timer and any queued close, so exactly one CLOSE_SOCKET is pending.
		mHandler.removeMessages(STOP_SERVER);
		mHandler.removeMessages(CLOSE_SOCKET);
		mHandler.sendEmptyMessage(CLOSE_SOCKET);
	}
	
	/**
	 * 发送CMD消息
	 * 
	 * @param cmd
	 *            命令数据
	 * @param flag
	 *            是否为ping
	 */	
	private void sendCMDMessage(byte[] cmd, boolean flag)
	{
		// arg1 carries the ping flag as 1 or 0, and handleMessage maps it back to a boolean.
		Message message = new Message();
		message.what = SEND_CMD;
		message.obj = cmd;
		if(flag)
			message.arg1 = 1;
		else
			message.arg1 = 0;
		mHandler.sendMessage(message);
	}
	
	
	/**
	 * 通过Intent启动keepAliveService、开启TCPConnecting
	 * @param ctx
	 */
	public static void actionStartRequestServer(Context ctx, String houseNo, int seqNo)
	{
		// No address extra is put into this intent, so handleCommand sets addr to null.
		Intent i = new Intent(ctx, KeepAliveService.class);
		i.setAction(ACTION_START_REQUEST_SERVER);
		ctx.startService(i);
	}
	
	/**
	 * 通过Intent启动keepAliveService、开启TCPConnecting
	 * @param ctx
	 * @param addr
	 */
	public static void actionStartRequestServer(Context ctx, String addr)
	{
		Intent i = new Intent(ctx, KeepAliveService.class);
		i.setAction(ACTION_START_REQUEST_SERVER);
		i.putExtra("address", addr);
		ctx.startService(i);
	}

	/**
	 * 通过Intent停止keepAliveService、停止TCPConnecting
	 * @param ctx
	 */
	public static void actionStopRequestServer(Context ctx)
	{
		Intent i = new Intent(ctx, KeepAliveService.class);
		i.setAction(ACTION_STOP_REQUEST_SERVER);
		ctx.startService(i);
	}
	
	/**
	 * Counts how many times STOP_SERVER was postponed because a call was flagged; it is reset to 0
	 * when the stop goes ahead.
	 */
	private int tryStop = 0;
	private String addr = null;
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what) 
		{

		case SEND_CMD:
			if(msg.arg1 == 0)
				sendCMD((byte[]) msg.obj, false);
			else
				sendCMD((byte[]) msg.obj, true);
			break;
			
		// Tears down the current connection and every pending message before deciding whether to
		// connect again.
		case RESTART_TCP:
		{
			stopForegroundCompat(NOTIF_CONNECTED);
			mHandler.removeCallbacksAndMessages(null);
			closeSocket();
			
	        Log.e(TAG, "...重启线程。。。。");
			log(TAG+"---->handleMessage--->RESTART_TCP ...重启线程。。。。");

			// Without a connected active network nothing is scheduled; the service stays idle
			// until another start intent arrives.
			if(isNetworkAvailable())
			{
				debugMode = CommonUtils.getDebugMode(getApplicationContext());
				debugUrl = CommonUtils.getDebugServer(getApplicationContext());
				if(!CommonUtils.getDisableService(getApplicationContext()))
				{
					//设置停止服务定时器
					mHandler.removeMessages(RESTART_TCP);
					mHandler.removeMessages(STOP_SERVER);
					mHandler.sendEmptyMessageDelayed(STOP_SERVER, 90000);
					startConnect(debugMode, debugUrl);
				}
				else
				{
					Log.e(TAG, "RESTART_TCP>>>>服务被禁止启动。。。");
					log(TAG+"RESTART_TCP>>>>服务被禁止启动。。。");
					// A disabled service closes and stops instead of connecting.
					sendCloseMessageDelay();
				}
			}
			else 
			{
				Log.e(TAG, "未开启网络连接！。。。");
				log(TAG+"---->未开启网络连接！。。。");
			}
			mHandler.removeMessages(RESTART_TCP);
			break;
		}
		case CLOSE_SOCKET:
		{
			Log.e(TAG, "CLOSE_SOCKET");
			// Clears every pending message, cancels any call, resets the call-in flag, closes the
			// socket and stops the service.
			mHandler.removeCallbacksAndMessages(null);
			CommonUtils.CALLCANCEL(getApplicationContext());
			CommonUtils.setCallIn(getApplicationContext(), false);
			stopConnect();
			if(CommonUtils.getDisableService(getApplicationContext()))
			{
				Log.i(TAG,"try to stopSelf");
				log(TAG+"--->try to stopSelf");
				stopSelf();
			}
			
			stopSelf();
			
			break;
		}
		case STOP_SERVER:
		{
			if(sfu == null)
			{
				sfu = new SharedFileUtils(getApplicationContext());
			}
			Log.i(TAG,"try to STOP_SERVER:" + tryStop);
			log(TAG+"--->try to STOP_SERVER:" + tryStop);
			// With a call flagged, the stop is postponed by 90 s while tryStop is 0, 1 or 2. The
			// firing at tryStop 3, or any firing with no call, disables the service and closes it.
			if(sfu.getBoolean("isCallIn") && tryStop < 3)
			{
				tryStop ++;
				mHandler.removeMessages(STOP_SERVER);
				mHandler.sendEmptyMessageDelayed(STOP_SERVER, 90000);
			}
			else 
			{
				Log.i(TAG,"STOP_SERVER:" + tryStop);
				log(TAG+"--->STOP_SERVER:" + tryStop);
				sfu.putBoolean("isCallIn", false);
				tryStop = 0;
				// With the disable flag set, OnSocketOk closes the socket on its next check, and
				// RESTART_TCP closes instead of connecting.
				CommonUtils.setDisableService(getApplicationContext(), true);
				sendCloseMessageDelay();
			}
			break;
		}
		
		}
		// Returning true marks every message as handled by this callback.
		return true;
	}
	
	
	
	/**
	 * 启动TCPSocketConnection
	 * debugMode, debugUrl
	 */
	public synchronized void startConnect(Boolean debugMode, String debugUrl)
	{
		
		Log.e(TAG, "startConnect()>>>>>>>");
		
		// Empties the whole handler queue before connecting.
		mHandler.removeCallbacksAndMessages(null);
		
		if(tcpConnection == null)
		{
			tcpConnection = TCPConnection.getInstance();
		}
		// Configures the singleton and registers this service as its MessageRecieaved callback
		// before startConn is called with the stored addr.
		tcpConnection.setmContext(getApplicationContext());
		tcpConnection.setMessageRecieaved(KeepAliveService.this);
		tcpConnection.setDebugMode(debugMode);
		tcpConnection.setDebugURL(debugUrl);
		tcpConnection.startConn(addr);
	}
	
	/**
	 * 停止TCPSocketConnection
	 */
	public synchronized void stopConnect()
	{
		Log.e(TAG, "stopConnect()>>>>>>>");
		log(TAG+"---->stopConnect()>>>>>>>");

		// Only the socket is closed here; the TCPConnection settings are left as they are.
		closeSocket();
	}
	
    
    /**
     * 发送指令
     */
    private synchronized void sendCMD(byte[] cmd, boolean ping) 
	{
		// The type field at offsets 2..5 is decoded only for logging, so cmd must hold at least
		// the sign and type fields.
		int nType = ByteConvertUtils.byte2Int(Arrays.copyOfRange(cmd, PACKATHEADER_SIGN_LENGTH, PACKATHEADER_SIGN_LENGTH + PACKATHEADER_TYPE_LENGTH));
		Log.e(TAG, "---->start sendCMD>>>type:" + nType + "\nCMD HEX String is:" + ByteConvertUtils.Bytes2HexString(cmd));
		log(TAG+"---->start sendCMD>>>type:" + nType + "\nCMD HEX String is:" + ByteConvertUtils.Bytes2HexString(cmd));
		
		try
		{
			// Writes the packet as given. Any failure, including a null mSocket before a
			// connection exists, posts CLOSE_SOCKET, which stops the service.
			mSocket.getOutputStream().write(cmd);
			Log.e(TAG, "start sendCMD SUCCESS>>>>>>>");
		} 
		catch (Exception e1)
		{
			Log.e(TAG, "start sendCMD FAILED>>>>>>>");
			Log.e(TAG, "ping命令异常-->重连");
			e1.printStackTrace();
			sendCloseMessageDelay();
		}
	}    

	/**
	 * Only a "Calling" message acts. extra is parsed as a JSON object for targetHouseNo and
	 * address, and a parse failure still connects with null values.
	 */
	public static void handlePushMsg(Context context, String message, String extra)
	{
		if(message.equals("Calling"))
		{
			String targetHouseNo = null,address = null;
			if (null != extra)
			{
				try {
					JSONTokener jsonParser = new JSONTokener(extra);
					JSONObject json = (JSONObject) jsonParser.nextValue();
				    targetHouseNo = json.optString("targetHouseNo");
				    address = json.optString("address");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			connectServer(context, targetHouseNo, address);
		}
		
	}

	/**
	 * 接收到push消息后的处理
	 * @param targetHouseNo : getting the info if the 'message' is 'Calling'.
	 */
	public static void connectServer(Context context, String targetHouseNo) 
	{
		connectServer(context, targetHouseNo, null);
	}
	
	/**
	 * If the service is running and no call is flagged, the same house number is ignored, while a
	 * different one disables the service and sends a stop intent before the restart.
	 */
	private static void connectServer(Context context, String targetHouseNo, String address) 
	{
		boolean isServiceRunning = isServiceRunning(context, NAME);
		if(true == isServiceRunning)
		{
			System.out.println("keepAliveService is exist!!");
			SharedFileUtils sfu = new SharedFileUtils(context);
			if(sfu.getBoolean("isCallIn"))
			{
				//正在通话
				log(TAG+"--->is call in");
				Log.w(TAG, "--->is call in");
				return;
			}
			else
			{
				if(targetHouseNo != null && targetHouseNo.equals(CommonUtils.getHouseNo(context)))
				{
					log(TAG+"--->is the same HouseNo");
					Log.w(TAG, "--->is the same HouseNo");
					return;
				}
				Log.w(TAG, "--->need to start");
				log(TAG+"--->need to start");
				// Disabling first makes the running read loop close on its next pass; the 10 ms
				// sleep gives the stop intent a short head start over the start intent.
				CommonUtils.setDisableService(context, true);
				actionStopRequestServer(context);
				
				try
				{
					Thread.sleep(10);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}

		if(targetHouseNo != null)
		{
			Log.d("set HouseNo", targetHouseNo);
			// Stores the target as a single "houseNo,0" entry, for example "1203" becomes
			// "1203,0".
			CommonUtils.setHouseNo(context, new String[]{targetHouseNo+",0"});
		}
		
		String houseNo = CommonUtils.getHouseNo(context);
		// A start intent is sent only when a house number is stored, and the service is re-enabled
		// first so RESTART_TCP will connect.
		if (null != houseNo) 
		{
			CommonUtils.setDisableService(context, false);
			actionStartRequestServer(context, address);
		}
	}
	
	
	/**
	 * Blocks the calling thread for as long as the socket is being read.
	 */
	@Override
	public void OnSocketOk(Socket socket, ServerInfo serverInfo) 
	{
		Log.e(TAG, "成功连接上了...");
		// Any previous socket is closed so that only one connection is kept.
		if(mSocket != null)
		{
			try 
			{
				mSocket.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			mSocket = null;
		}
		mSocket = socket;
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// The loop ends when mSocket is nulled or closed from the handler thread; a blocked
			// read then throws, which also leads to CLOSE_SOCKET below.
			while (mSocket != null && mSocket.isClosed() == false) 
			{
				// The disable flag is checked once per packet, before each blocking read.
				if(CommonUtils.getDisableService(getApplicationContext()))
				{
					socket.close();
					mSocket = null;
					sendCloseMessageDelay();
					log(TAG+"---> 禁用连接，关闭socket");
					Log.i(TAG,"---> 禁用连接，关闭socket");
					return;
				}
				recv(dis, serverInfo);
			}
			log(TAG+"---> 关闭已socket");
			Log.i(TAG,"---> 关闭已socket");
		} 
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		// Whether the loop ends normally or by exception, CLOSE_SOCKET tears down the connection
		// and stops the service.
		sendCloseMessageDelay();
	}

	private void recv(DataInputStream dis, ServerInfo serverInfo) throws Exception
	{
		byte[] headbytes = new byte[PACKATHEADER_LENGTH];
		// readFully blocks until all 10 header bytes arrive, or throws EOFException when the
		// stream ends.
		dis.readFully(headbytes, 0, PACKATHEADER_LENGTH);
		byte[] signbytes = Arrays.copyOfRange(headbytes, 0, PACKATHEADER_SIGN_LENGTH);
		byte[] typebytes = Arrays.copyOfRange(headbytes, PACKATHEADER_SIGN_LENGTH, PACKATHEADER_SIGN_LENGTH + PACKATHEADER_TYPE_LENGTH);
		byte[] datalen = Arrays.copyOfRange(headbytes, PACKATHEADER_SIGN_LENGTH + PACKATHEADER_TYPE_LENGTH, PACKATHEADER_SIGN_LENGTH + PACKATHEADER_TYPE_LENGTH + PACKATHEADER_DATALEN_LENGTH);
		
		//包头标识
		if(ByteConvertUtils.byte2Int(signbytes) == Constants.INCOME_TYPE_SIGN) 
		{
			//各种数据包头信息
			int nType = ByteConvertUtils.byte2Int(typebytes);
			int nDatalen = ByteConvertUtils.byte2Int(datalen);
			
			// readdata stays 0 for an empty payload; otherwise the whole payload is converted to
			// one int by byte2Int.
			int readdata = 0;
			if (nDatalen > 0) 
			{
				byte[] bytereaddata = readPayload(dis, nDatalen);
				readdata = ByteConvertUtils.byte2Int(bytereaddata);
				
				Log.i("read package", ByteConvertUtils.Bytes2HexString(headbytes) + ByteConvertUtils.Bytes2HexString(bytereaddata));
				log(TAG+"---->recv package:\n\r\t\t" + ByteConvertUtils.Bytes2HexString(headbytes) + ByteConvertUtils.Bytes2HexString(bytereaddata));
				
			}
			Log.e(TAG, "nType:" + nType + "  nDatalen:" + nDatalen);
			switch (nType)
			{
				case Constants.INCOME_TYPE_SSRC://分配的ssrc号码
				{
					Log.e(TAG, "---->" + TAG + "收到SSRC：" + readdata);
					log(TAG+"---->type:"+nType+",SSRC："+ readdata);
					// The SSRC is kept in the field, in ServerInfo and in preferences, so later
					// call setup can use it.
					ssrc = readdata;
					serverInfo.setSsrc(ssrc);
					sfu.putInt("ssrc", readdata);
					break;
				}
				case Constants.INCOME_TYPE_CALL://收到呼叫(视频对讲)
				{
					Log.e(TAG, "---->" + TAG + "收到呼叫命令" + readdata);
					log(TAG+"---->type:"+nType+" 呼叫命令:"+ readdata);
					// Queues the reply first, then wakes the device with the server host and ports
					// and the SSRC taken from an earlier SSRC packet.
					sendCMDMessage(Constants.OUTGO_CALL_REPLY, false);
					CommonUtils.wakeUpAndUnlock(getApplicationContext(), serverInfo.getmHost(), serverInfo.getmPort(), serverInfo.getUdp_Port(), serverInfo.getSsrc());		
					break;
				}
				case Constants.INCOME_TYPE_UNLOCK:
				{
					Intent intent1 = new Intent();
	        		// Broadcasts "called.unlock" with the payload int as its status extra.
	        		intent1.setAction("called.unlock");
	        		intent1.putExtra("status", readdata);
		            sendBroadcast(intent1);
		            break;
				}
				case Constants.INCOME_TYPE_DOWN:{
					Log.e(TAG, "收到挂机命令！");
					log(TAG+"---->"+"type:20008,挂机命令！");
					// This local sfu shadows the field. Clearing call-in and closing the socket
					// also ends the read loop in OnSocketOk.
					SharedFileUtils sfu = new SharedFileUtils(this);
					sfu.putBoolean("isCallIn", false);
					closeSocket();
					CommonUtils.CALLCANCEL(getApplicationContext());
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	
	
	/**
	 * Reads exactly len bytes in chunks of up to 4096; for example, len 5000 takes at least two
	 * reads, 4096 and 904. If the stream ends first, EOFException is thrown.
	 */
	private static byte[] readPayload(DataInputStream dis, int len) throws IOException
	{
		byte[] buf = new byte[4096];
		// The initial capacity is capped at 4096, so a large declared length does not allocate up
		// front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, buf.length));
		int remaining = len;
		while (remaining > 0)
		{
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Shuts down input, then output, then closes, with each step caught separately so one failure
	 * does not skip the rest; it does nothing when mSocket is already null.
	 */
	private void closeSocket()
	{
		if(mSocket != null)
		{
			try 
			{
				mSocket.shutdownInput();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				mSocket.shutdownOutput();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			try 
			{
				mSocket.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			mSocket = null;
			
		}
	}

	/**
	 * 判断网络是否开启
	 * 
	 * @return Boolean
	 */
	private boolean isNetworkAvailable()
	{
		// No active network counts as unavailable; otherwise the answer is whether that network is
		// connected.
		NetworkInfo info = mConnMan.getActiveNetworkInfo();
		if (info == null)
		{
			return false;
		}
		else
		{
			return info.isConnected();
		}
	}
	
	
	
	public static boolean isServiceRunning(Context mContext ,String className) {   
        boolean isRunning = false;   
        ActivityManager activityManager = (ActivityManager) mContext   
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services reported are scanned, so a match beyond them reads as
        // not running.
        int maxNum = 30;
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager   
                .getRunningServices(maxNum);   
        if (serviceList.size() > 0) {   
            for (int i = 0; i < serviceList.size(); i++) {   
                if (serviceList.get(i).service.getClassName().equals(className) == true) {   
                    isRunning = true;   
                    break;   
                }   
            }   
        }else{
        	return false;
        }   
        
        return isRunning;   
    } 
	
	
}
