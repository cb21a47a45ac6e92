/*
 * Receives the owner QR code answer as an OwnerQrRsp.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.OwnerQrRsp;

public interface OwnerQRCallBack {
    void onCallBack(OwnerQrRsp rsp);
}
