/*
 * A plain mutable holder: each field has a getter and setter and stays null or 0 until its setter
 * is called.
 */
package com.welbefen.call.utlis;

/**
 * The call server a connection reached: host, TCP port, UDP port and the SSRC it assigned.
 */
public class ServerInfo {
	private String mHost;
	private int mPort;
	private int udp_Port;
	/**
	 * Held as a signed int, so an SSRC above 0x7FFFFFFF reads as negative.
	 */
	private int ssrc;

	public String getmHost() {
		return mHost;
	}

	public void setmHost(String mHost) {
		this.mHost = mHost;
	}

	public int getmPort() {
		return mPort;
	}

	public void setmPort(int mPort) {
		this.mPort = mPort;
	}

	public int getUdp_Port() {
		return udp_Port;
	}

	public void setUdp_Port(int udp_Port) {
		this.udp_Port = udp_Port;
	}

	public int getSsrc() {
		return ssrc;
	}

	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
	}
}
