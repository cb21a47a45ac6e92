/*
 * Receives the BLE codes answer, with each code as a byte array.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.BleCodeRsp;

public interface BleCodeCallBack {
    void onCallBack(BleCodeRsp rsp);
}
