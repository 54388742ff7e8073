/*
 * Holds the string error codes for certificate operations, each constant's value spelled the same
 * as its name, so a code such as C0100110 can be passed straight into PNXCertException. That
 * exception puts the code in brackets at the front of its message and gets the description text
 * from LocalUtil.getDec, or from CertExceptionCodeDec.getDec when no description was kept. By
 * their Javadoc, the codes fall into groups by their middle digits. C01000xx covers reading and
 * matching certificates, and C01001xx covers applying, importing, parsing messages and similar
 * steps. C01002xx to C01004xx cover passwords, deletion and generation, and C01007xx covers PIN,
 * validation and empty-input checks. A new code needs matching entries in the description lookups,
 * or the exception message will lack its text.
 */
package cn.com.talvevo.mctk.cert.constant;

/**
 * 
 * 证书异常代码
 * <p>
 *          主要以code来表明异常信息，并可以根据code查询到的异常信息
 * 
 */
public class CertExceptionCode {
	/**
	 * 证书读取错误！
	 */
	public static final String C0100001 = "C0100001";
	
	
	/**
	 * 读取证书失败！
	 */
	public static final String C0100002 = "C0100002";
	
	
	 /**
	 * 证书为空！
	 */
	public static final String C0100003 = "C0100003";
	
	
	/**
	 * 没有匹配的证书!
	 */
	public static final String C0100004 = "C0100004";
	
	
	/**
	 * 证书密码为空
	 */
	public static final String C0100101 = "C0100101";
	
	/**
	 * 证书的授权码为空
	 */
	public static final String C0100102 = "C0100102";
	
	/**
	 * 申请证书失败！
	 */
	public static final String C0100103 = "C0100103";
	
	
	/**
	 * 产生申请数据失败！
	 */
	public static final String C0100104 = "C0100104";
	
	/**
	 * 无法获得制证数据！
	 */
	public static final String C0100105 = "C0100105";
	
	/**
	 * 生成pfx证书失败！
	 */
	public static final String C0100106 = "C0100106";
	
	/**
	 * 生成国密P10申请数据错误！
	 */
	public static final String C0100107 = "C0100107";
	
	/**
	 * 生成P10申请数据错误！
	 */
	public static final String C0100108 = "C0100108";
	
	/**
	 * 生成摘要值失败！
	 */
	public static final String C0100109 = "C0100109";
	
	
	
	/**
	 * 解析P12证书失败，可能是密码错误！
	 */
	public static final String C0100110 = "C0100110";
	
	
	/**
	 * 导入证书失败！
	 */
	public static final String C0100111 = "C0100111";
	
	
	/**
	 * 导入证书失败,导入证书与p10不匹配！
	 */
	public static final String C0100112 = "C0100112";
	
	
	/**
	 * 证书公钥不对应！
	 */
	public static final String C0100113 = "C0100113";
	
	/**
	 * 证书类型不匹配！
	 */
	public static final String C0100114 = "C0100114";
	
	/**
	 * This code has no Javadoc text here, so its meaning can only be read from the description
	 * lookups that PNXCertException calls with this string. Check those tables before reusing it
	 * or throwing it from new code.
	 */
	public static final String C0100115 = "C0100115";
	
	
	/**
	 * 获取申请证书授权码失败
	 */
	public static final String C0100118 = "C0100118";
	
	
	/**
	 * Unlike its neighbours, this value starts with C0000 rather than C0100, and the constant name
	 * and its string agree. Lookups and callers must therefore use this exact spelling; renaming
	 * only one side would leave the name and the stored code different.
	 */
	public static final String C0000119 = "C0000119";
	
	
	
	/**
	 * 导入Pfx文件错误,可能因密码错误！
	 */
	public static final String C0100120 = "C0100120";
	
	
	/**
	 * 导入文件类型错误！
	 */
	public static final String C0100121 = "C0100121";
	
	/**
	 * sm2文件缺失！
	 */
	public static final String C0100122 = "C0100122";
	
	/**
	 * 读取sm2文件失败！
	 */
	public static final String C0100123 = "C0100123";
	
	/**
	 * 参数不完整！
	 */
	public static final String C0100124 = "C0100124";
		
	/**
	 * 请输入设备类型！
	 */
	public static final String C0100125 = "C0100125";
	
	/**
	 * 请输入唯一码！
	 */
	public static final String C0100126 = "C0100126";
	
	/**
	 * 发起证书申请失败！
	 */
	public static final String C0100127 = "C0100127";
	
	/**
	 * 请输入设备ID！
	 */
	public static final String C0100128 = "C0100128";
	
	/**
	 * 证书状态更新错误!
	 */
	public static final String C0100130 = "C0100130";
	
	
	/**
	 * 响应报文为空!
	 */
	public static final String C0100133 = "C0100133";
	
	/**
	 * 报文格式异常!
	 */
	public static final String C0100134 = "C0100134";
	
	
	/**
	 * 获取签名数据异常!
	 */
	public static final String C0100135 = "C0100135";
	
	/**
	 * 获取证书密钥长度错误!
	 */
	public static final String C0100136 = "C0100136";
	
	/**
	 * 生成密码错误！
	 */
	public static final String C0100137 = "C0100137";
	
	/**
	 * 获取机构信息错误!
	 */
	public static final String C0100138 = "C0100138";

	/**
	 * 获取申请信息错误!
	 */
	public static final String C0100139 = "C0100139";
	
	/**
	 * 获取解锁信息错误!
	 */
	public static final String C0100140 = "C0100140";
	
	
	/**
	 * 提交申请成功!
	 */
	public static final String C0100141 = "C0100141";
	
	/**
	 * 证书延期申请审核中!
	 */
	public static final String C0100142 = "C0100142";
	
	/**
	 * 延期申请被拒绝！
	 */
	public static final String C0100143 = "C0100143";
	
	/**
	 * 请添加用户信息！
	 */
	public static final String C0100144 = "C0100144";
	
	
	/**
	 * xml内容为空！
	 */
	public static final String C0100145 = "C0100145";
	
	
	/**
	 * CA xml内容格式化失败！
	 */
	public static final String C0100146 = "C0100146";
	

	/**
	 * 编码格式错误！
	 */
	public static final String C0100147 = "C0100147";
	
	
	/**
	 * 读取数据错误！
	 */
	public static final String C0100148 = "C0100148";
	
	/**
	 * CA服务器的XML格式错误！
	 */
	public static final String C0100149 = "C0100149";
	
	/**
	 * 解密秘钥失败！
	 */
	public static final String C0100150 = "C0100150";
	
	/**
	 * p7b解析失败！
	 */
	public static final String C0100151 = "C0100151";
	
	/**
	 * 导入RSA双证失败！
	 */
	public static final String C0100152 = "C0100152";
	
	/**
	 * 导入RSA证书失败！
	 */
	public static final String C0100153 = "C0100153";
	
	/**
	 * 导入国密双证失败！
	 */
	public static final String C0100154 = "C0100154";
	
	/**
	 * 导入sm2证书失败！
	 */
	public static final String C0100155 = "C0100155";
	
	/**
	 * 证书别名为空！
	 */
	public static final String C0100156 = "C0100156";
	
	/**
	 * 密码为空！
	 */
	public static final String C0100157 = "C0100157";
	
	/**
	 * p7b为空！
	 */
	public static final String C0100158 = "C0100158";
	

	/**
	 * 证书密码错误！
	 */
	public static final String C0100202 = "C0100202";
	
	/**
	 * 删除证书失败！
	 */
	public static final String C0100301 = "C0100301";
	
	/**
	 * 生成证书数据发生错误！
	 */
	public static final String C0100401 = "C0100401";
	
	/**
	 * 修改密码失败，可能是原密码错误！
	 */
	public static final String C0100402 = "C0100402";
	
	/**
	 * pin码错误！
	 */
	public static final String C0100701 ="C0100701";
	
	/**
	 * pin码长度不得小于4个字符！
	 */
	public static final String C0100702 ="C0100702";
	
	/**
	 * 解析公钥证书错误！
	 */
	public static final String C0100703 ="C0100703";
	
	/**
	 * 证书不存在！
	 */
	public static final String C0100704 ="C0100704";
	
	/**
	 * 验证证书有效性错误！
	 */
	public static final String C0100705 ="C0100705";
	
	/**
	 * 根证为空！
	 */
	public static final String C0100706 ="C0100706";
	
	/**
	 * 不支持双证书模板！
	 */
	public static final String C0100707 ="C0100707";
	
	/**
	 * 导入数据为空！
	 */
	public static final String C0100708 ="C0100708";
	
	/**
	 * encode为空！
	 */
	public static final String C0100709 ="C0100709";
}
