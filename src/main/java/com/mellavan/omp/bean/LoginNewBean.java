/*
 * Holds the login response: code and message, with data holding the access and refresh tokens.
 */
package com.mellavan.omp.bean;

/**
 * 登录应答
 */
public class LoginNewBean {

    private String code;
    private String message;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The underscore field names match the response's keys exactly, so a name-based mapping
         * fills them.
         */
        private String access_token;
        private String refresh_token;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }
    }
}
