/*
 * Reads the answer with the codes as a list of strings, copies success, code and msg across
 * unchanged, then converts each string at two hex digits per byte.
 */
package com.welbefen.opendoor.data.net;

import com.google.gson.reflect.TypeToken;
import com.welbefen.opendoor.data.bean.BaseHttpRsp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the BLE codes answer, whose codes come as hex text, into byte arrays.
 */
public class BleCodeParser extends JsonParser<List<byte[]>> {

    @Override
    public BaseHttpRsp<List<byte[]>> parse(String json, Type dataType) {
        BaseHttpRsp<List<String>> hex = gson.fromJson(json, new TypeToken<BaseHttpRsp<List<String>>>() {
        }.getType());
        BaseHttpRsp<List<byte[]>> rsp = new BaseHttpRsp<List<byte[]>>();
        rsp.success = hex.success;
        rsp.code = hex.code;
        rsp.msg = hex.msg;
        // A missing data list leaves rsp.data null rather than empty.
        if (hex.data != null) {
            rsp.data = new ArrayList<byte[]>();
            for (String code : hex.data) {
                // Example: "0AFF" gives two bytes, 0x0A and 0xFF (-1 as a Java byte); an odd
                // trailing digit is dropped, and a non-hex digit throws NumberFormatException,
                // which HttpTask turns into a null result.
                byte[] bytes = new byte[code.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
                }
                rsp.data.add(bytes);
            }
        }
        return rsp;
    }
}
