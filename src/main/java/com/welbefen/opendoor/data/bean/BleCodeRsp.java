/*
 * Holds a status, code and message, plus the BLE codes as raw bytes.
 */
package com.welbefen.opendoor.data.bean;

import java.util.List;

/**
 * The BLE codes answer handed to the caller.
 */
public class BleCodeRsp {
    public boolean status;
    public int code;
    public String msg;
    public List<byte[]> data;
}
