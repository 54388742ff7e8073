/*
 * A checked exception that carries an error code and a description and builds its message as
 * "[code] desc". Constructors that take only a code look the description up with
 * ExceptionCodeDec.getDec. getErrorDesc repeats that lookup when the stored description is empty
 * but a code is set.
 */
package cn.com.talvevo.mctk.common.exception;

import cn.com.talvevo.mctk.common.constant.ExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * SDK异常
 *
 */
public class PNXClientException extends Exception {
    private String errorCode;

    private String errorDesc;

    public PNXClientException(String errorCode){
        super("["+errorCode+"] "+ ExceptionCodeDec.getDec(errorCode));
        this.errorCode=errorCode;
        this.errorDesc= ExceptionCodeDec.getDec(errorCode);
    }

    /**
     * Keeps the given exception as the cause and reads its description through getErrorDesc, so a
     * description that was looked up from a code is carried over.
     */
    public PNXClientException(PNXClientException e){
        super("["+e.getErrorCode()+"] "+e.getErrorDesc(),e);
        this.errorCode =e.getErrorCode();
        this.errorDesc =e.getErrorDesc();
    }

    public PNXClientException(String errorCode,Throwable e){
        super("["+errorCode+"] "+ ExceptionCodeDec.getDec(errorCode),e);
        this.errorCode=errorCode;
        this.errorDesc= ExceptionCodeDec.getDec(errorCode);
    }

    public PNXClientException(String errorCode,String errorDesc){
        super("["+errorCode+"] "+errorDesc);
        this.errorCode=errorCode;
        this.errorDesc=errorDesc;
    }

    public PNXClientException(String errorCode,String errorDesc,Throwable e){
        super("["+errorCode+"] "+errorDesc,e);
        this.errorCode=errorCode;
        this.errorDesc=errorDesc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The message was built in the constructor, so changing the code or description afterwards
     * leaves getMessage unchanged.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        // This fallback also applies after setErrorDesc stores null or an empty string.
        if(TextUtils.isEmpty(this.errorDesc) && !TextUtils.isEmpty(this.errorCode)){
            return ExceptionCodeDec.getDec(errorCode);
        }
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }


}
