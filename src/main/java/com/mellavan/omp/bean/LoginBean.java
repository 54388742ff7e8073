/*
 * Holds a scanned business QR code. bizNo, bizType and uuid come from the code and have no
 * setters; userId, companyNo and accountId are filled in on the device afterwards.
 */
package com.mellavan.omp.bean;

/**
 * 扫码得到的业务二维码：{"bizNo":"…","bizType":"…","uuid":"…"}，用户、单位、账号由本机补上
 */
public class LoginBean {

    private String bizNo;
    private String bizType;
    private String uuid;
    /**
     * The following three fields are absent from the QR payload and stay null until they are set
     * locally.
     */
    private String userId;
    private String companyNo;
    private String accountId;

    public String getBizNo() {
        return bizNo;
    }

    public String getBizType() {
        return bizType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
