/*
 * General business response holding a string code and message, with data carrying a decrypted
 * string and a signature string.
 */
package com.mellavan.omp.bean;

/**
 * 业务接口的通用应答：{"code":"200","msg":"…","data":{"deStr":"…","signStr":"…"}}
 */
public class CommenBean {

    /**
     * code is a String, so it is compared as text such as "200", not as a number.
     */
    private String code;
    private String msg;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Both deStr and signStr are kept as the server's text, without decoding.
     */
    public static class DataBean {
        private String deStr;
        private String signStr;

        public String getDeStr() {
            return deStr;
        }

        public String getSignStr() {
            return signStr;
        }
    }
}
