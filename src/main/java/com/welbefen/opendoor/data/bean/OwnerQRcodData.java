/*
 * Plain public fields with no logic; the code text is kept in qrCode.
 */
package com.welbefen.opendoor.data.bean;

/**
 * The owner's open-door QR code of a house and when it expires (ms since the epoch).
 */
public class OwnerQRcodData {
    public String houseNo;
    public String qrCode;
    public long expireTime;
}
