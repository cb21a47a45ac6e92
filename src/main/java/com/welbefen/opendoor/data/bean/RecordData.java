/*
 * Plain public fields with no logic; action and code are kept as free text.
 */
package com.welbefen.opendoor.data.bean;

/**
 * One open-door record of a house: what was done with which code, and when (ms since the epoch).
 */
public class RecordData {
    public String houseNo;
    public String action;
    public String code;
    public long time;
}
