package com.mellavan.omp.bean;

/**
 * 门户用户接口的应答 {code, message, data}；证书状态时 data 为 "00" 无需操作、"01" 新签、"02" 更新、"03" 补签
 */
public class CaBean {

    private String code;
    private String message;
    private String data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
