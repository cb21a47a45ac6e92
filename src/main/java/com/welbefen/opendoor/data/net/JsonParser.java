/*
 * Builds the type BaseHttpRsp<dataType> at run time with TypeToken.getParameterized and has one
 * shared Gson instance parse into it; subclasses reuse that instance.
 */
package com.welbefen.opendoor.data.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbefen.opendoor.data.bean.BaseHttpRsp;

import java.lang.reflect.Type;

/**
 * Parses the server's JSON answer {success, code, msg, data} with data of the given type.
 */
public class JsonParser<T> {
    protected static final Gson gson = new Gson();

    public BaseHttpRsp<T> parse(String json, Type dataType) {
        return gson.fromJson(json, TypeToken.getParameterized(BaseHttpRsp.class, dataType).getType());
    }
}
