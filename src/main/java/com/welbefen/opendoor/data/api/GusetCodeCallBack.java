/*
 * Receives the answer to a guest code request as a GuestCodeRsp.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.GuestCodeRsp;

public interface GusetCodeCallBack {
    void onCallBack(GuestCodeRsp rsp);
}
