package com.weijia.mctktool;

import java.util.List;

/**
 * 服务器证书列表：{"code":200,"msg":"…","data":{"rows":[{"signSerialNumber":"…","encrpytSerialNumber":"…"}]}}
 */
public class AllCertBean {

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
        private List<RowsBean> rows;

        public List<RowsBean> getRows() {
            return rows;
        }
    }

    public static class RowsBean {
        private String signSerialNumber;
        private String encrpytSerialNumber;

        public String getSignSerialNumber() {
            return signSerialNumber;
        }

        public String getEncrpytSerialNumber() {
            return encrpytSerialNumber;
        }
    }
}
