/*
 * A checked exception carrying an error code and a description, with the message built as "[code]
 * description". Constructors given only a code fetch the description from MessageCodeDesc.
 */
package cn.com.talvevo.mctk.auth.exception;

import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 认证模块异常，携带错误码和错误描述 <br>
 */
public class PNXAuthClientException extends Exception {

    private static final long serialVersionUID = -2297398861298075800L;

    private String errorCode;
    private String errorDesc;

    public PNXAuthClientException(String errCode) {
        // For example, code "C0200002" yields the message "[C0200002] 签名运算错误".
        super("[" + errCode + "] " + MessageCodeDesc.getDesc(errCode));
        this.errorCode = errCode;
        this.errorDesc = MessageCodeDesc.getDesc(errCode);
    }

    public PNXAuthClientException(PNXAuthClientException e) {
        // Reads the description through getErrorDesc, so a missing description is filled from the
        // code; the source exception becomes the cause.
        super("[" + e.getErrorCode() + "] " + e.getErrorDesc(), e);
        this.errorCode = e.getErrorCode();
        this.errorDesc = e.getErrorDesc();
    }

    public PNXAuthClientException(String errCode, Throwable throwable) {
        super("[" + errCode + "] " + MessageCodeDesc.getDesc(errCode), throwable);
        this.errorCode = errCode;
        this.errorDesc = MessageCodeDesc.getDesc(errCode);
    }

    public PNXAuthClientException(String errCode, String errDesc) {
        // A null errDesc gives the message "[code] null", while getErrorDesc still falls back to
        // the code's lookup.
        super("[" + errCode + "] " + errDesc);
        this.errorCode = errCode;
        this.errorDesc = errDesc;
    }

    public PNXAuthClientException(String errCode, String errDesc, Throwable throwable) {
        super("[" + errCode + "] " + errDesc, throwable);
        this.errorCode = errCode;
        this.errorDesc = errDesc;
    }

    /**
     * @return the errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(String errorCode) {
        // Setters change the stored fields only; the message built by the constructor stays
        // unchanged.
        this.errorCode = errorCode;
    }

    /**
     * @return the errorDesc, or the description of the errorCode when none is set
     */
    public String getErrorDesc() {
        // When errorDesc is empty but errorCode is set, the description comes from
        // MessageCodeDesc; with code "C0200502" this returns "连接超时！ ".
        if (TextUtils.isEmpty(errorDesc) && !TextUtils.isEmpty(errorCode)) {
            return MessageCodeDesc.getDesc(errorCode);
        }
        return errorDesc;
    }

    /**
     * @param errorDesc the errorDesc to set
     */
    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

}
