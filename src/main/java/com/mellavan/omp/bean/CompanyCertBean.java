/*
 * Holds the company certificate list response. The list sits one level down, under data.rows, and
 * each RowsBean describes one certificate, with every field kept as a string.
 */
package com.mellavan.omp.bean;

import com.weijia.mctktool.PersonCertLIstBean;

import java.util.List;

/**
 * 单位证书列表的应答：{"code":200,"msg":"…","data":{"rows":[{…}]}}，certState "2" 为已过期
 */
public class CompanyCertBean extends PersonCertLIstBean<CompanyCertBean.DataBean> {

    /**
     * The list is reached through getData().getRows(); either step can be null when the response
     * omits it.
     */
    public static class DataBean {
        private List<RowsBean> rows;

        public List<RowsBean> getRows() {
            return rows;
        }
    }

    /**
     * certState is a string code in which "2" means expired, so it is compared as text.
     */
    public static class RowsBean {
        private String subject;
        private String certType;
        /**
         * The validity bounds are kept as the server's text and are not parsed into dates.
         */
        private String notBefore;
        private String notAfter;
        /**
         * The signing certificate's serial number, kept as text.
         */
        private String signSerialNumber;
        private String certState;
        /**
         * id is the record's identifier as text; companyName and subject are separate fields.
         */
        private String id;
        private String issuer;
        private String companyName;

        public String getSubject() {
            return subject;
        }

        public String getCertType() {
            return certType;
        }

        public String getNotBefore() {
            return notBefore;
        }

        public String getNotAfter() {
            return notAfter;
        }

        public String getSignSerialNumber() {
            return signSerialNumber;
        }

        public String getCertState() {
            return certState;
        }

        public String getId() {
            return id;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getCompanyName() {
            return companyName;
        }
    }
}
