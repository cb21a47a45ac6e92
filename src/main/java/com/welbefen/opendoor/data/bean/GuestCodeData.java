/*
 * Plain data with no logic: whether the code is still usable is read from valid, not worked out
 * from expireTime.
 */
package com.welbefen.opendoor.data.bean;

/**
 * A guest's open-door code for a house, when it expires (ms since the epoch) and whether it is
 * still valid.
 */
public class GuestCodeData {
    public String houseNo;
    public String guestCode;
    public long expireTime;
    public boolean valid;
}
