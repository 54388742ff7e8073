/*
 * Certificate exception that carries an error code and a description and builds its message as
 * "[code] description", for example "[C0100110] " followed by the looked-up text. Constructors
 * given only a code fetch the description through LocalUtil.getDec. getErrorDesc falls back to
 * CertExceptionCodeDec.getDec when the stored description is empty.
 */
package cn.com.talvevo.mctk.cert.exception;

import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.internationalization.LocalUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
* PNXCertException
* <p>
* 证书抛错类
* 
*/
public class PNXCertException extends Exception {
	private static final long serialVersionUID = -2297398861298075800L;
	/**
	 * 错误代码
	 */
	private String errorCode;
	/**
	 * 错误描述
	 */
	private String errorDesc;
	

	/**
	 * 
	 * 证书异常
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public PNXCertException(String errorCode) {
		// The description is looked up once for the message and again for the field. Both calls
		// get the same code, so the two normally agree.
		super("[" + errorCode + "] " + LocalUtil.getDec(errorCode));
		this.errorCode = errorCode;
		this.errorDesc = LocalUtil.getDec(errorCode);

	}
	
	/**
	 * 
	 * 证书异常
	 * 
	 * @param PNXCertException
	 *            PNXCertException
	 */
	public PNXCertException(PNXCertException PNXCertException) {
		// Takes the code from the given exception and keeps that exception as the cause. The
		// description is looked up afresh rather than copied, so a custom errorDesc on the wrapped
		// exception is not carried over.
		super("[" + PNXCertException.getErrorCode() + "] " + LocalUtil.getDec(PNXCertException.getErrorCode()), PNXCertException);
		this.errorCode = PNXCertException.getErrorCode();
		this.errorDesc = LocalUtil.getDec(PNXCertException.getErrorCode());

	}
	
	/**
	 * 
	 * 证书异常
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public PNXCertException(String errorCode, Throwable e) {
		super("[" + errorCode + "] " + LocalUtil.getDec(errorCode),e);
		this.errorCode = errorCode;
		this.errorDesc = LocalUtil.getDec(errorCode);
	}

	/**
	 * 
	 * 证书异常
	 * @param errorCode
	 *            错误代码
	 * @param errorDesc
	 *            错误描述
	 */
	public PNXCertException(String errorCode, String errorDesc) {
		// The caller's description is used as it is, with no lookup. An empty one can still be
		// filled in later by getErrorDesc.
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}
	/**
	 * 
	 * 证书异常
	 * @param errorCode
	 *            错误代码
	 * @param errorDesc
	 *            错误描述
	 */
	public PNXCertException(String errorCode, String errorDesc, Throwable e) {
		super("[" + errorCode + "] " + errorDesc,e);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 
	 * 获取错误代码
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 
	 * 设置错误代码
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public void setErrorCode(String errorCode) {
		// getMessage keeps the code set at construction, so changing it here does not alter the
		// message.
		this.errorCode = errorCode;
	}

	/**
	 * 
	 * 获取错误描述
	 */
	public String getErrorDesc() {
		// A null or empty description with a non-empty code falls back to the code's text from
		// CertExceptionCodeDec. Otherwise the stored value, possibly empty, is returned.
		if(TextUtils.isEmpty(errorDesc)){
			if(!TextUtils.isEmpty(errorCode)){
				return CertExceptionCodeDec.getDec(errorCode);
			}
		}
		return errorDesc;
	}

	/**
	 * 
	 * 设置错误描述
	 * 
	 * @param errorDesc
	 *            错误描述
	 */
	public void setErrorDesc(String errorDesc) {
		// Like setErrorCode, this leaves the message built by the constructor unchanged.
		this.errorDesc = errorDesc;
	}
}
