/*
 * Receives the open-door record list answer as a RecordRsp.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.RecordRsp;

public interface RecordListCallBack {
    void onCallBack(RecordRsp rsp);
}
