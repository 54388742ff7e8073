/*
 * Wraps a network failure as an error code plus a description. The short constructors look up the
 * description with LocalUtil.getDec, and all of them pass through the four-argument one, which
 * builds the message as "[code] msg" and keeps code and text apart.
 */
package cn.com.talvevo.mctk.net.exception;

import cn.com.talvevo.mctk.internationalization.LocalUtil;

/**
 * 网络异常。错误码 NE000–NE016，说明文字按设备语言由 LocalUtil 给出，消息为 "[code] msg"。
 */
public class NetException extends Exception {

	private String errorCode;
	private String errorMsg;

	public NetException(String code) {
		this(code, LocalUtil.getDec(code), null);
	}

	public NetException(String code, Throwable e) {
		this(code, LocalUtil.getDec(code), e);
	}

	public NetException(String code, String msg) {
		this(code, msg, null);
	}

	public NetException(String code, String msg, Throwable e) {
		// A null msg still yields a message, such as "[NE001] null", because string concatenation
		// prints null as text.
		super("[" + code + "] " + msg, e);
		this.errorCode = code;
		this.errorMsg = msg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
