/*
 * Platform exception that keeps the error code and description separately and builds the message
 * as "[code] description".
 */
package cn.com.talvevo.mctk.os.exception;

/**
 * Platform error (storage, paths). The message reads "[code] description".
 */
public class PNXOSException extends Exception {

	private final String errorCode;

	private final String errorDesc;

	public PNXOSException(String errorCode, String errorDesc) {
		// A null code or description shows up as "null" inside the brackets or the text.
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
