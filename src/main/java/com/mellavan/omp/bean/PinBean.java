package com.mellavan.omp.bean;

/**
 * 查询、保存用户 PIN 码的应答，与 CaBean 同形：data 为 PIN 码（没有时为 null）
 */
public class PinBean extends CaBean {
}
