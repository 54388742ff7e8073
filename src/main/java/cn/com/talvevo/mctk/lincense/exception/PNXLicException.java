/*
 * Carries a license error code and its description, and formats the message as "[code]
 * description". Constructors given only a code look the description up in LicExceptionCodeDec; the
 * others store the description as passed.
 */
package cn.com.talvevo.mctk.lincense.exception;

import cn.com.talvevo.mctk.lincense.config.LicExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class PNXLicException extends Exception{

	private String errorCode;
	private String errorDesc;

	public PNXLicException(String code) {
		super("[" + code + "] "+ LicExceptionCodeDec.getDec(code));
		this.errorCode = code;
		this.errorDesc = LicExceptionCodeDec.getDec(code);
	}

	/**
	 * Copies the code and description of an existing exception and keeps that exception as the
	 * cause.
	 */
	public PNXLicException(PNXLicException ex){
		super("["+ex.getErrorCode()+"] "+ex.getErrorDesc(),ex);
		this.errorCode = ex.getErrorCode();
		this.errorDesc = ex.getErrorDesc();
	}
	public PNXLicException(String code, Throwable e) {
		super("[" + code + "] "+ LicExceptionCodeDec.getDec(code), e);
		this.errorCode = code;
		this.errorDesc = LicExceptionCodeDec.getDec(code);
	}

	public PNXLicException(String code, String desc) {
		super("[" + code + "] "+ desc);
		this.errorCode = code;
		this.errorDesc = desc;
	}

	public PNXLicException(String code, String desc, Throwable e) {
		super("[" + code + "] "+ desc, e);
		this.errorCode = code;
		this.errorDesc = desc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDesc() {
		// Falls back to looking up the code when no description is stored, for example after a
		// null desc or a setter clearing it.
		if(TextUtils.isEmpty(errorDesc) && !TextUtils.isEmpty(errorCode)){
			return  LicExceptionCodeDec.getDec(errorCode);
		}
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

}
