package cn.com.talvevo.mctk.crypto.exception;

import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 密码子系统的异常类
 */
public class PNXCryptoException extends Exception {
	/** 错误代码 */
	private String errorCode;

	/** 错误描述 */
	private String errorDesc;

	/**
	 * 根据错误代码(errorCode)指定抛出异常
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public PNXCryptoException(String errorCode) {
		// Message and errorDesc both come from the code's looked-up description, so they match at
		// construction.
		super("[" + errorCode + "] " + CryptoExceptionCodeDec.getDec(errorCode));
		this.errorCode = errorCode;
		this.errorDesc = CryptoExceptionCodeDec.getDec(errorCode);
	}

	/**
	 * 外层重用
	 */
	public PNXCryptoException(PNXCryptoException e) {
		// Wraps another instance as cause while keeping its code and description, so the outer
		// message reads the same.
		super("[" + e.getErrorCode() + "] " + e.getErrorDesc(), e);
		this.errorCode = e.getErrorCode();
		this.errorDesc = e.getErrorDesc();
	}

	/**
	 * 根据错误代码和跟异常(t)构造PNXCryptoException
	 * 
	 * @param errorCode
	 *            错误代码
	 * @param t
	 *            根异常
	 */
	public PNXCryptoException(String errorCode, Throwable t) {
		super("[" + errorCode + "] " + CryptoExceptionCodeDec.getDec(errorCode), t);
		this.errorCode = errorCode;
		this.errorDesc = CryptoExceptionCodeDec.getDec(errorCode);
	}

	/**
	 * 根据错误代码和错误描述构造PNXCryptoException
	 * 
	 * @param errorCode
	 *            错误代码
	 * @param errorDesc
	 *            错误描述
	 */
	public PNXCryptoException(String errorCode, String errorDesc) {
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;

	}

	/**
	 * 根据错误代码和错误描述和根异常(t)构造PNXCryptoException
	 * 
	 * @param errorCode
	 *            错误代码
	 * @param errorDesc
	 *            错误描述
	 * @param t
	 *            根异常
	 */
	public PNXCryptoException(String errorCode, String errorDesc, Throwable t) {
		super("[" + errorCode + "] " + errorDesc, t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 获取异常对应的错误代码
	 * 
	 * @return 返回错误代码
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 设置异常对应的错误代码
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public void setErrorCode(String errorCode) {
		// Only the field changes; getMessage keeps the text built in the constructor.
		this.errorCode = errorCode;
	}

	/**
	 * 获取异常对应的错误描述
	 * 
	 * @return 返回错误描述
	 */
	public String getErrorDesc() {
		// An empty stored description, for example after passing null, falls back to the lookup by
		// code; if the code is empty too, the stored value is returned.
		if (TextUtils.isEmpty(this.errorDesc)) {
			if (!TextUtils.isEmpty(this.errorCode)) {
				return CryptoExceptionCodeDec
						.getDec(this.errorCode);
			}
		}
		return errorDesc;
	}

	/**
	 * 设置异常对应的错误描述
	 * 
	 * @param errorDesc
	 *            错误描述
	 */
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
}
