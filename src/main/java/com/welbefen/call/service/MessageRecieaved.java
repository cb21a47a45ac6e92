/*
 * Callback through which a connection reports its connected socket and server details.
 */
package com.welbefen.call.service;

import com.welbefen.call.utlis.ServerInfo;

import java.net.Socket;

public interface MessageRecieaved 
{
	public void OnSocketOk(Socket socket, ServerInfo serverInfo); 
}
