/*
 * Gson fills these fields by name, and data takes the caller's type.
 */
package com.welbefen.opendoor.data.bean;

/**
 * The open-door server's answer.
 */
public class BaseHttpRsp<T> {
    public boolean success;
    public int code;
    public String msg;
    public T data;
}
