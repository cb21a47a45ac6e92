package com.welbefen.call.service;

/**
 * Type of KeepAliveService's unused mLog field; nothing in the app calls a member of it.
 */
class ConnectionLog {
}
