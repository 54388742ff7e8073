/*
 * Holds the response to sending an SMS verification code: only a code and a message, with no data.
 */
package com.mellavan.omp.bean;

/**
 * 发送短信验证码的应答
 */
public class DxyzmBean {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
