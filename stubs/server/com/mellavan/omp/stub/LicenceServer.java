/*
 * 许可证服务器替身（stand-in）：在 LocalHost 上接管许可证申请路径
 * api/JabQueryService/v1/jab/mctkService（任意主机），永远拒绝。
 * 回复是 JSON 错误 {"code":"C0400004","message":...}（C0400004 服务器返回异常），
 * 于是 JsonUtil.parseJson 抛 PNXLicException。它从不发放许可证，也不生成或使用任何密钥。
 */
package com.mellavan.omp.stub;

public final class LicenceServer {

	public static final String PATH = "api/JabQueryService/v1/jab/mctkService";
	public static final String CODE = "C0400004";

	private LicenceServer() {
	}

	/** 在 host 上注册拒绝处理器 */
	public static LocalHost register(LocalHost host) {
		return host.on("*", PATH, request -> LocalHost.Reply.json(200,
				"{\"code\":\"" + CODE + "\",\"message\":\"服务器返回异常！本机替身不发放许可证\"}"));
	}
}
