/*
 * Holds the response to a batch-decrypt request: data is a list of entries, each a string to
 * decrypt with its file id. ResultBean is the per-item result built on this side for upload.
 */
package com.mellavan.omp.bean;

import com.weijia.mctktool.PersonCertLIstBean;

import java.util.List;

/**
 * 批量解密串的应答：{"code":200,"msg":"…","data":[{"deStr":"…","fileId":"…"}]}；ResultBean 为上传的每项结果
 */
public class BatchDeDateBean extends PersonCertLIstBean<List<BatchDeDateBean.DataBean>> {

    /**
     * One entry per file: deStr is the string to decrypt, and fileId ties its result back to the
     * file.
     */
    public static class DataBean {
        private String deStr;
        private String fileId;

        public String getDeStr() {
            return deStr;
        }

        public String getFileId() {
            return fileId;
        }
    }

    /**
     * Has only setters, so its values leave through its fields; fileId links each result to the
     * DataBean entry it answers.
     */
    public static class ResultBean {
        private String deFlag;
        private String deResult;
        private String fileId;

        public void setDeFlag(String deFlag) {
            this.deFlag = deFlag;
        }

        public void setDeResult(String deResult) {
            this.deResult = deResult;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }
    }
}
