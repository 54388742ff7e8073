package com.weijia.mctktool;

/**
 * 解密业务的会话密钥：{"code":200,"msg":"…","data":{"decryptedSecretKey":"…"}}
 */
public class GetFdcjieMBean {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String decryptedSecretKey;

        public String getDecryptedSecretKey() {
            return decryptedSecretKey;
        }
    }
}
