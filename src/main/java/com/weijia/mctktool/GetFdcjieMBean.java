/*
 * Typed form of the decryption-key reply, whose data carries one decryptedSecretKey string read
 * through its getter.
 */
package com.weijia.mctktool;

/**
 * 解密业务的会话密钥：{"code":200,"msg":"…","data":{"decryptedSecretKey":"…"}}
 */
public class GetFdcjieMBean extends PersonCertLIstBean<GetFdcjieMBean.DataBean> {

    public static class DataBean {
        private String decryptedSecretKey;

        public String getDecryptedSecretKey() {
            return decryptedSecretKey;
        }
    }
}
