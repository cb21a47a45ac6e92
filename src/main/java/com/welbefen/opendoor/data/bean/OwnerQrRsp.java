/*
 * Pairs a status, code and message with one OwnerQRcodData in data.
 */
package com.welbefen.opendoor.data.bean;

/**
 * The owner QR code answer handed to the caller.
 */
public class OwnerQrRsp {
    public boolean status;
    public int code;
    public String msg;
    public OwnerQRcodData data;
}
