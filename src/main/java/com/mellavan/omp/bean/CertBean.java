/*
 * Holds one server certificate's signature serial number and encryption serial number, with plain
 * accessors and no checks.
 */
package com.mellavan.omp.bean;

/**
 * 一张服务器证书的签名序列号（qmxlh）与加密序列号（jmxlh）
 */
public class CertBean {

    private String qmxlh;
    private String jmxlh;

    public String getQmxlh() {
        return qmxlh;
    }

    public void setQmxlh(String qmxlh) {
        this.qmxlh = qmxlh;
    }

    public String getJmxlh() {
        return jmxlh;
    }

    public void setJmxlh(String jmxlh) {
        this.jmxlh = jmxlh;
    }
}
