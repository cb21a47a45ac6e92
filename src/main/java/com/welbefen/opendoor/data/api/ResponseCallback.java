/*
 * Implementations must name the type argument directly, as an anonymous class does, because
 * HttpTask reads it by reflection.
 */
package com.welbefen.opendoor.data.api;

import com.welbefen.opendoor.data.bean.BaseHttpRsp;

/**
 * Gets the parsed answer of an HttpTask on the main thread, null when the request failed. Its
 * type argument is the answer's data type.
 */
public interface ResponseCallback<T> {
    void onPostNetReq(BaseHttpRsp<T> baseHttpRsp);
}
