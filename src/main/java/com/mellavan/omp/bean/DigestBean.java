/*
 * Holds the signing-digest response, which is flat: bizType, bizNo, the digest to sign and the
 * certificate serial number sit beside code and msg, not under a data object.
 */
package com.mellavan.omp.bean;

/**
 * 签章待签摘要的应答（不在 data 下）：{"code":"1","msg":"…","bizType":"…","bizNo":"…","digestData":"…","signCertSn":"…"}
 */
public class DigestBean {

    /**
     * In this response a success code reads "1", unlike the "200" used by other responses.
     */
    private String code;
    private String msg;
    private String bizType;
    private String bizNo;
    private String digestData;
    private String signCertSn;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getBizType() {
        return bizType;
    }

    public String getBizNo() {
        return bizNo;
    }

    public String getDigestData() {
        return digestData;
    }

    public String getSignCertSn() {
        return signCertSn;
    }
}
