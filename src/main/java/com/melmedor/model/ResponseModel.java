package com.melmedor.model;

/**
 * 服务器的每个回答：{"code": int, "message": string, "data": ...}
 */
public class ResponseModel<T> {
    public int code;
    public String message;
    public T data;

    public boolean isOK() {
        return code == 0;
    }
}
