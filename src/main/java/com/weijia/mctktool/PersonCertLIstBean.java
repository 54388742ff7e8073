package com.weijia.mctktool;

/**
 * 业务服务器的通用回复：{"code":200,"msg":"…","data":…}；T 为 data 的类型（未给出时 Gson 按 JSON 原样读出）
 */
public class PersonCertLIstBean<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
