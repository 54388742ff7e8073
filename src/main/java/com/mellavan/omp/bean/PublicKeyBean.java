/*
 * Holds the response to the login-encryption public-key request, in which data is the Base64 text
 * of the key.
 */
package com.mellavan.omp.bean;

/**
 * 登录加密公钥的应答，data 为 Base64 编码的公钥
 */
public class PublicKeyBean {

    private String code;
    private String message;
    /**
     * A Boolean object, so it is null when the response lacks it; unboxing it straight to boolean
     * would then throw.
     */
    private Boolean success;
    private String data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getData() {
        return data;
    }
}
