/*
 * String constants for the auth module's error codes; PNXAuthClientException looks up a
 * description by the code string through MessageCodeDesc.valueOf, so a code passed to it needs an
 * enum constant there of that exact name.
 */
package cn.com.talvevo.mctk.auth.constant;

/**
 * 认证模块错误码定义 <br>
 */
public class MessageCode {
	public static final String C0200000 = "C0200000";// 二维码格式有误
	public static final String C0200001 = "C0200001"; // 证书读取错误
	public static final String C0200002 = "C0200002"; // 签名运算错误
	public static final String C0200003 = "C0200003"; // 生成离线令牌错误
	public static final String C0200004 = "C0200004"; // 连接多因子服务器失败
	public static final String C0200005 = "C0200005"; // 解析报文错误
	public static final String C0200006 = "C0200006"; // 报文编码错误
	// 生成二维码扫描内容异常
	public static final String C0200129 = "C0200129";
	public static final String C0200201 = "C0000201";// 生成签名数据发生错误
	/**
	 * Shares its meaning with C0200703, but the two codes stay separate values.
	 */
	public static final String C0200202 = "C0200202"; // 证书密码错误
	public static final String C0200501 = "C0200501"; // 连接网关失败。
	public static final String C0200502 = "C0200502"; // 连接超时。
	public static final String C0200503 = "C0200503"; // 身份认证未通过或认证已过期。
	public static final String C0200601 = "C0200601"; // 代理服务未开启或已关闭。
	public static final String C0200602 = "C0200602"; // 未找到符合条件的应用。
	public static final String C0200603 = "C0200603"; // 创建代理服务失败。

	public static final String C0200701 = "C0200701"; // pin码错误
	public static final String C0200703 = "C0200703"; // 证书密码错误

}
