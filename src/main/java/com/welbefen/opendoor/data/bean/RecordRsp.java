/*
 * Pairs a status, code and message with a list of RecordData in data.
 */
package com.welbefen.opendoor.data.bean;

import java.util.List;

/**
 * The record list answer handed to the caller.
 */
public class RecordRsp {
    public boolean status;
    public int code;
    public String msg;
    public List<RecordData> data;
}
