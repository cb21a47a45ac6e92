/*
 * Pairs a status, code and message with one GuestCodeData in data.
 */
package com.welbefen.opendoor.data.bean;

/**
 * The guest code answer handed to the caller.
 */
public class GuestCodeRsp {
    public boolean status;
    public int code;
    public String msg;
    public GuestCodeData data;
}
