/*
 * Receives the plain text answer of an open-door request as a StringRsp.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.StringRsp;

public interface BaseCallBack {
    void onCallBack(StringRsp rsp);
}
