/*
 * Singleton TCP client that finds the call server's address, connects, and registers every house
 * stored in the local database. The address is either given as a "host,port,udpPort" string or
 * fetched over HTTP in that same format for the current house code. All lookups and connects run
 * on one single-thread executor, so they happen one after another. After connecting, one 26-byte
 * frame per tb_house row is written, then the socket and ServerInfo are handed to the
 * MessageRecieaved callback; any exception cancels the pending call instead. The context and
 * callback must be set before startConn.
 */
package com.welbefen.call.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welbefen.call.bd.DbHelper;
import com.welbefen.call.utlis.ByteConvertUtils;
import com.welbefen.call.utlis.CommonUtils;
import com.welbefen.call.utlis.Constants;
import com.welbefen.call.utlis.ServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SOCKET客户端
 * Class containing methods for creating connection with the server
 */
public class TCPConnection {
	/********************************** Field **********************************/

	/* TAG */
	private static final String TAG=TCPConnection.class.getSimpleName();
	
	/**
	 * Shared instance that getInstance creates on its first call.
	 */
	private static volatile TCPConnection tcpConnection = null;
	
	/**
	 * Created by getInstance on first use, so startConn works only on an instance reached through
	 * getInstance.
	 */
	public static ExecutorService executorTCPPoolService = null;//连接线程线程池	
	
	private Context mContext;
	
	public Context getmContext() {
		return mContext;
	}
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	/** 服务器的Hostname或者IP address **/
	private String mHost;

	/** 服务器Port **/
	private int mPort;
	
	private MessageRecieaved messageRecieaved;
	
	/**
	 * Result codes of the connect tasks: TCP_SUCCESS or TCP_FAILED come from start, and
	 * HTTP_FAILED is returned when the lookup gives no reply.
	 */
	public static final int TCP_SUCCESS=144;
	
	public static final int TCP_FAILED=145;
	
	public static final int HTTP_SUCCESS=146;
	
	public static final int HTTP_FAILED=147;
	/**
	 * Socket Object
	 */
	private Socket mSocket = null;
	
	/**
	 * socket的输出流
	 */
	private DataOutputStream dos;
	
	/**
	 * Default UDP port; the third field of each address string overwrites it.
	 */
	private int udp_port = 9090;
	
	int ssrc = 0;
	
	private Cursor cursor = null;
	
	private DbHelper dbHelper = null;
	
	private boolean debugMode = false;// 是否是测试版本
	
	/**
	 * Production lookup endpoint; ProxyLookupTask reassigns it on every run.
	 */
	private String url = "http://203.0.113.10:6767/proxyserver/ProxyServlet";// 正式环境
	
	private String debugURL = "";
	
	public boolean isDebugMode() {
		return debugMode;
	}
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	public String getDebugURL() {
		return debugURL;
	}
	public void setDebugURL(String debugURL) {
		this.debugURL = debugURL;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	private boolean isStart=false;
	
	public boolean isStart() {
		return isStart;
	}
	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}
	public Socket getmSocket() {
		return mSocket;
	}
	public void setmSocket(Socket mSocket) {
		this.mSocket = mSocket;
	}
	
	public MessageRecieaved getMessageRecieaved() {
		return messageRecieaved;
	}

	public void setMessageRecieaved(MessageRecieaved messageRecieaved) {
		this.messageRecieaved = messageRecieaved;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	private int status = 0;
	private ServerInfo serverInfo = null;

	/************************************ Method ************************************/
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static TCPConnection getInstance()
	{
		// Creates the instance on the first call; later calls return that same object.
		if (tcpConnection == null) {
			synchronized (TCPConnection.class) {
				tcpConnection = new TCPConnection();				
			}
		}
		if (executorTCPPoolService == null ) {
			executorTCPPoolService = Executors.newSingleThreadExecutor() ;
		}
		return tcpConnection ;
	}
	
	
	/**
	 * 对外接口，启动TCP连接独立线程
	 */
	public void startConn(final String addr) {	
		// A null or empty address falls back to the HTTP lookup.
		if (null == addr || "".equals(addr))   {	startConn(); return; 			}
				
		executorTCPPoolService.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				
				// Expects "host,port,udpPort", so "srv,8000,9090" gives host "srv", port 8000 and
				// UDP port 9090; fewer than three fields or a non-numeric port throw inside the
				// task.
				String[] strs = addr.trim().split(",");
				mHost = strs[0].trim();
				mPort = Integer.parseInt(strs[1].trim());
				udp_port = Integer.parseInt(strs[2].trim());
				serverInfo = new ServerInfo();
				serverInfo.setmHost(mHost);
				serverInfo.setmPort(mPort);
				serverInfo.setUdp_Port(udp_port);					
				return start(serverInfo);
			}
		});
	}
	
	 
	public void startConn()
	{
		executorTCPPoolService.submit(new ProxyLookupTask()) ;
	}
	
	private class ProxyLookupTask implements Callable<Integer>
	{
		@Override
		public Integer call() throws Exception {
			
			// A non-empty debugURL wins, and the servlet path is appended only if it is missing;
			// otherwise the production endpoint is restored, replacing any URL set earlier.
			if (null!=debugURL&&!"".equals(debugURL)) {
				Log.e(TAG, "debugMode:"+debugMode);
				if (debugURL.endsWith("/proxyserver/ProxyServlet")) {
					url = debugURL;
				} else {
					url = debugURL + "/proxyserver/ProxyServlet";
				}
				Log.e(TAG, "debugURL:"+url);
			} else {
				url = "http://203.0.113.10:6767/proxyserver/ProxyServlet";
			}
			
			String ret = sendHttpRequest(url + "?houseCode=" + CommonUtils.getHouseNo(mContext)) ;
			
			if (null == ret)
				return HTTP_FAILED ;
						
			// The reply uses the same format as startConn(addr), and trim removes the newline that
			// sendHttpRequest adds after the last line.
			String[] strs = ret.trim().split(",");
			mHost = strs[0].trim();
			mPort = Integer.parseInt(strs[1].trim());			
			udp_port = Integer.parseInt(strs[2].trim());
			serverInfo = new ServerInfo();
			serverInfo.setmHost(mHost);
			serverInfo.setmPort(mPort);
			serverInfo.setUdp_Port(udp_port);					
			return start(serverInfo);
		}
	}
	
	
	/**
	 * GET with 10-second connect and read timeouts; returns the body with "\n" after each line, or
	 * null on any exception, and always disconnects in finally.
	 */
	private String sendHttpRequest(String url)
	{
		Log.e(TAG, "url="+url) ;
		
		HttpURLConnection connection = null ;
		
		try
		{
			URL url1 = new URL(url) ;
			connection = (HttpURLConnection) url1.openConnection() ;
		    connection.setConnectTimeout(10000) ;
			connection.setReadTimeout(10000);
			InputStream is = connection.getInputStream() ;
			
			if (is != null)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line;
				StringBuffer buffer = new StringBuffer();
				
				while ((line = in.readLine()) != null) {
					buffer.append(line).append("\n");
				}
			
				is.close();
				
				String ret = buffer.toString() ;
				Log.e(TAG, "ret="+ret) ;
				return ret ;
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace() ;
		}
		finally
		{
			if (connection != null) {
				connection.disconnect() ;
			}
		}
		return null ;
	}
	
	/**
	 * TCP连接请求
	 */
	private int start(ServerInfo serverInfo) {		
		
		Log.e(TAG, "开始尝试建立连接！。。。") ;

		try {
			mSocket = new Socket();

			// Waits up to 10 seconds; a refused or timed-out connect lands in the catch, which
			// cancels the call.
			mSocket.connect(new InetSocketAddress(mHost, mPort), 10000);
			Log.e(TAG, "keepaliveserver Connection established to-- " + mHost + ":" + mPort);	
			
			this.dos = new DataOutputStream(this.mSocket.getOutputStream());
			// execute一个查询语句
			DbHelper dbHelper = new DbHelper(mContext);
			String sql = "select * from tb_house order by House_Id";
			cursor = dbHelper.queryRaw(sql);

			// An empty house table counts as failure even though the socket is connected, and the
			// callback is not invoked.
			if (null != cursor && cursor.getCount() > 0) {
				Log.i(TAG, "cursor count:" + cursor.getCount());
				while (cursor.moveToNext()) {
					String houseNo1 = cursor.getString(cursor.getColumnIndex("House_No"));
					int seq_no = cursor.getInt(cursor.getColumnIndex("House_Seq"));
					Log.e(TAG, "houseNo1数据是:" + houseNo1);
					// Rows with no house number send nothing.
					if (houseNo1 == null || houseNo1.length() <= 0) {
						continue;
					}
					
					byte[] data;
					// Frame layout: the 10-byte OUTGO_CALL_HEADER, then the house number from
					// offset 10; a 12-byte number is followed by four zero bytes, and any other
					// length has its first 14 bytes copied, then the first sequence byte at 24 and
					// a zero at 25. A number shorter than 14 bytes throws and ends in the catch.
					data = new byte[26];
					byte[] dataZero = {0,0,0,0};
					byte[] houseNo = ByteConvertUtils.StringToByteArray(houseNo1);
					byte[] seqNo = ByteConvertUtils.StringToByteArray(seq_no + "");
					System.arraycopy(Constants.OUTGO_CALL_HEADER, 0, data, 0,10);
					if (houseNo.length == 12) {
						System.arraycopy(houseNo, 0, data, 10, 12);
						System.arraycopy(dataZero, 0, data, 22, 4);
					} else {
						System.arraycopy(houseNo, 0, data, 10, 14);
						System.arraycopy(seqNo, 0, data, 24, 1);
						System.arraycopy(dataZero, 0, data, 25, 1);
					}
					
					KeepAliveService.log(TAG+"---->connect start" + " HEX String is:\n\t"
							+ ByteConvertUtils.Bytes2HexString(data) + "  30000");
					
					// Each house frame is written and flushed on its own.
					this.dos.write(data, 0, data.length);
					this.dos.flush();
				}
				if (null != cursor) {
					cursor.close();
					cursor = null;
				}
				if (null != dbHelper) {
					dbHelper.close();
				}
				// The callback runs only after every row has been sent and must already be set; an
				// exception here is caught, returning TCP_FAILED and cancelling the call.
				messageRecieaved.OnSocketOk(mSocket, serverInfo);
				return TCP_SUCCESS ;
			} else {
				Log.e(TAG, "null == cursor || cursor.getCount() <= 0");
				if (null != cursor) {
					cursor.close();
					cursor = null;
				}
				if (null != dbHelper) {
					dbHelper.close();
				}
				return TCP_FAILED ;
			}
			
		}catch(Exception e1)
		{
			e1.printStackTrace();
			KeepAliveService.log(TAG+"---->Unexpected I/O error: " + e1.toString());
			
			Log.e(TAG, "---->Unexpected I/O error: " + e1.toString()) ;
			
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
			if (null != dbHelper) {
				dbHelper.close();
				dbHelper = null;
			}

			// 此时连接服务器失败，没有成功发送信令，需要取消呼叫
			CommonUtils.CALLCANCEL(mContext);
			CommonUtils.setCallIn(mContext, false);
			return TCP_FAILED ;
		}
	}
}
