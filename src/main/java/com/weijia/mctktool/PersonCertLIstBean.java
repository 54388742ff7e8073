package com.weijia.mctktool;

/**
 * 业务服务器的通用回复：{"code":200,"msg":"…","data":…}
 */
public class PersonCertLIstBean {

    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
