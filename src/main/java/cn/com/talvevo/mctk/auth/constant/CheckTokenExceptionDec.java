package cn.com.talvevo.mctk.auth.constant;

/**
 * The codes AuthService.checkToken gives when the server's own code cannot be had.
 */
public enum CheckTokenExceptionDec {
	C0100000("未认证，没有令牌"),
	NE100("返回报文解析错误"),
	NE101("返回报文编码错误"),
	NE102("返回报文为空"),
	NE103("校验令牌异常");

	private final String desc;

	CheckTokenExceptionDec(String desc) {
		this.desc = desc;
	}

	public String getCode() {
		return name();
	}

	public String getDesc() {
		return desc;
	}
}
