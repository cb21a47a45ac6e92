/*
 * Pairs a status, code and message with the answer's data as text.
 */
package com.welbefen.opendoor.data.bean;

/**
 * The plain answer handed to the caller.
 */
public class StringRsp {
    public boolean status;
    public int code;
    public String msg;
    public String data;
}
